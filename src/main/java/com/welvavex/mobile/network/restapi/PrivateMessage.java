package com.welvavex.mobile.network.restapi;

/**
 * A private message from the server.
 */
public class PrivateMessage {
    private String messageText;

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }
}
