package com.welvavex.mobile.android.messages;

import android.content.Context;
import android.os.Handler;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.DeletePrivateMessage;
import com.welvavex.mobile.network.restapi.GetPrivateMessage;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.util.Hashtable;

/**
 * The user's private messages: fetched from and deleted on the server, off the UI thread. The
 * handler given to a call gets an empty message once the call has succeeded.
 */
public class MessageManager {
    private final Hashtable<Integer, PrivateMessage> messages = new Hashtable<Integer, PrivateMessage>();

    public MessageManager(Context context) {
    }

    /**
     * The message as last fetched, or null.
     */
    public PrivateMessage getMessage(int messageId) {
        return messages.get(messageId);
    }

    /**
     * Fetches the message from the server; when it is in, getMessage(messageId) answers it and the
     * handler is told.
     */
    public void getMessage(final int messageId, final Handler handler) {
        GetPrivateMessage getMessage = new GetPrivateMessage(messageId);
        getMessage.setListener(new RestAPISuccessFailureListener() {
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                PrivateMessage message = ((GetPrivateMessage) successfulMethod).getMessage();
                if (message != null) {
                    messages.put(messageId, message);
                    handler.sendEmptyMessage(0);
                }
            }

            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                Debug.debugWrite("GetPrivateMessage " + messageId + " failed: " + e.getMessage());
            }
        });
        getMessage.execute(true);
    }

    /**
     * Deletes the message on the server; the handler is told once it is gone.
     */
    public void deleteMessage(final int messageId, final Handler handler) {
        DeletePrivateMessage deleteMessage = new DeletePrivateMessage(messageId);
        deleteMessage.setListener(new RestAPISuccessFailureListener() {
            public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
                messages.remove(messageId);
                handler.sendEmptyMessage(0);
            }

            public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
                Debug.debugWrite("DeletePrivateMessage " + messageId + " failed: " + e.getMessage());
            }
        });
        deleteMessage.execute(true);
    }
}
