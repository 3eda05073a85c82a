package com.welvavex.mobile;

public class WelvavexException extends Exception {
    private String details;

    public WelvavexException(String message) {
        super(message);
    }

    public WelvavexException(String message, String details) {
        super(message);
        this.details = details;
    }

    public String getDetails() {
        return details;
    }
}
