/*
 * Hosts a message detail fragment under a utility bar titled "Message", hiding the bar's right
 * button and turning the left one into a delete button.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.view.View;

import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.messages.MessageDetailFragment;

public class MessageDetailActivity extends UtilBarBaseActivity {
	@Override
	protected String getViewTitle() {
		return "Message";
	}

	@Override
	protected int utilViewLayout() {
		return com.welvavex.mobile.android.R.layout.message_detail;
	}

	@Override
	public void leftClicked(View sender) {
		((MessageDetailFragment)getSupportFragmentManager().findFragmentById(com.welvavex.mobile.android.R.id.messageDetail)).deleteMessage();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the right button; the left button deletes the message
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setBackgroundResource(com.welvavex.mobile.android.R.drawable.icon_trip_delete);
	}
}
