/*
 * A WelvavexException subtype that carries only a message.
 */
package com.welvavex.mobile.exceptions;

import com.welvavex.mobile.WelvavexException;

public class InvalidCredentialsException extends WelvavexException {
    public InvalidCredentialsException(String message) {
        super(message);
    }
}
