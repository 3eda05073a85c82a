/*
 * Checked exception carrying a message; the details argument is not stored.
 */
package com.welvavex.mobile;

public class WelvavexException extends Exception {
    public WelvavexException(String message) {
        super(message);
    }

    public WelvavexException(String message, String details) {
        super(message);
    }
}
