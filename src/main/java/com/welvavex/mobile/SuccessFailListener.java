/*
 * Callback that receives an item on success, or an item with an error message.
 */
package com.welvavex.mobile;

public interface SuccessFailListener {
    void success(Object successfulItem);

    void failure(Object failureItem, String errorString);
}
