package com.welvavex.mobile.network.restapi;

import java.util.Map;

/**
 * Deletes one of the user's private messages on the server.
 */
public class DeletePrivateMessage extends RestAPIMethod {
    private final int messageId;

    public DeletePrivateMessage(int messageId) {
        super(null);
        this.messageId = messageId;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        params.put("messageId", Integer.toString(messageId));
    }
}
