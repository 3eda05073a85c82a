/*
 * Requests one private message by id for the signed-in user and keeps its text, which the caller
 * reads with getMessage after a successful call.
 */
package com.welvavex.mobile.network.restapi;

import java.util.Map;

/**
 * Fetches one of the user's private messages.
 */
public class GetPrivateMessage extends RestAPIMethod {
    private final int messageId;
    private PrivateMessage message;

    public GetPrivateMessage(int messageId) {
        super(null);
        this.messageId = messageId;
    }

    public PrivateMessage getMessage() {
        return message;
    }

    @Override
    protected void addParameters(Map<String, String> params) {
        params.put("userId", userId());
        params.put("messageId", Integer.toString(messageId));
    }

    @Override
    protected void readResponse(Node response) {
        Node node = response.child("message");
        // Without a <message> element getMessage stays null; without a <text> child the message
        // text is null.
        if (node != null) {
            message = new PrivateMessage();
            message.setMessageText(node.value("text"));
        }
    }
}
