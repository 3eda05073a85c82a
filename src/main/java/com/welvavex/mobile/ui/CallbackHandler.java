/*
 * A single callback taking an object and a message, answering with a boolean.
 */
package com.welvavex.mobile.ui;

public interface CallbackHandler {
    boolean callbackAction(Object object, String insertedMessage);
}
