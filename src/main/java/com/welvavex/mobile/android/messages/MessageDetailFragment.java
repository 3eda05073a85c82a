package com.welvavex.mobile.android.messages;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexFragment;

/**
 * Displays the contents of one message
 */
public class MessageDetailFragment extends WelvavexFragment {

    private MessageManager messageManager;
    private WebView messageView;
    private int messageId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.message_detail_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        messageView = (WebView) getActivity().findViewById(R.id.MessageView);

        // Set the background color to transparent so that when the view data is loaded it does not
        // flicker between the default black color and the loaded value, white, for the html web page
        messageView.setBackgroundColor(Color.TRANSPARENT);

        messageManager = getBaseApplication().getMessageManager();

        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null && extras.containsKey("_id")){
            messageId = extras.getInt("_id");

            // Show the subject and sender of the message
            TextView subjectView = (TextView) getActivity().findViewById(R.id.SubjectView);
            subjectView.setText(extras.getString("subject"));

            TextView fromView = (TextView) getActivity().findViewById(R.id.FromView);
            fromView.setText(extras.getString("from_name"));

            String messageText = extras.getString("text");
            if (messageText == null || messageText.length() == 0) {
                // Display the message in the message view as it is retrieved from the network
                Handler messageReceivedHandler = new Handler() {
                    @Override
                    public void handleMessage(Message message) {
                        if (getActivity() == null) {
                            // the screen was left before the message came in
                            return;
                        }
                        updateMessageView(messageManager.getMessage(messageId).getMessageText());
                    }
                };

                messageManager.getMessage(messageId, messageReceivedHandler);
            } else {
                updateMessageView(messageText);
            }
        }
    }

    public void deleteMessage() {

        Handler messageDeletedHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                if (getActivity() != null) {
                    MessageDetailFragment.this.getActivity().finish();
                }
            }
        };

        messageManager.deleteMessage(messageId,  messageDeletedHandler);
    }

    /**
     * Updates the view that the message is displayed in with the specified html string
     * @param htmlString
     */
    private void updateMessageView(String htmlString) {
        // Turn off progress spinner
        ProgressBar progressBar = (ProgressBar) getActivity().findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);

        // Display the message
        messageView.setVisibility(View.VISIBLE);
        messageView.loadDataWithBaseURL(null, htmlString, null, "utf-8", null);
    }
}
