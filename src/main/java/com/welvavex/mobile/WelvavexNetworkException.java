/*
 * WelvavexException subtype that is built from a message alone.
 */
package com.welvavex.mobile;

public class WelvavexNetworkException extends WelvavexException {
    public WelvavexNetworkException(String message) {
        super(message);
    }
}
