/*
 * Shows a label and one text field, filled from the itemLabel, itemValue and itemInputType extras
 * of the launching intent, and hands the edited text back to the caller. The left button is the
 * only place a result is set; saved state carries the label and the current text across
 * recreation.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogActivity;

public class DialogEditItem extends DialogActivity {

	private String itemValue;

	private String itemLabel;
	private EditText editText1;
	private TextView itemLabelView1;
	private int itemInputType;


	@Override
	protected String getViewTitle() {
		return getString(R.string.edit);
	}


	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_edit_item;
	}


	@Override
	public void onCreate(Bundle instance) {
		// Set on the window before super.onCreate builds the content, so the keyboard stays hidden
		// when the dialog first appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(instance);
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			itemLabel = bundle.getString("itemLabel");
			itemValue = bundle.getString("itemValue");
			itemInputType = bundle.getInt("itemInputType");
		}
		itemLabelView1 = (TextView) findViewById(R.id.itemLabelView1);
		editText1 = (EditText) findViewById(R.id.editText1);
		itemLabelView1.setText(itemLabel);
		editText1.setText(itemValue);
		// Bundle.getInt yields 0 when the extra is absent, so zero keeps whatever input type the
		// layout declares.
		if (itemInputType != 0) {
			editText1.setInputType(itemInputType);
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved when no label was passed; otherwise the saved value is the text as
		// currently edited, not the original extra.
		if (itemLabel != null) {
			outState.putString("itemLabel", itemLabel);
			outState.putString("itemValue", editText1.getText().toString());
		}
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		itemLabel = savedInstanceState.getString("itemLabel");
		itemValue = savedInstanceState.getString("itemValue");
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void leftClicked(View view) {
		super.leftClicked(view);
		Intent i = new Intent();
		i.putExtra("itemValue", editText1.getText().toString());
		setResult(RESULT_CANCELED + 2, i);
		finish();
	}
}
