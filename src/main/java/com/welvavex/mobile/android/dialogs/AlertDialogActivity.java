package com.welvavex.mobile.android.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

/**
 * Question started for result by WelvavexBaseActivity.showAlertDialog: the positive button
 * answers RESULT_CANCELED + 2, the negative button (and back) RESULT_CANCELED.
 */
public class AlertDialogActivity extends Activity {
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_POSITIVE = "positive";
    public static final String EXTRA_NEGATIVE = "negative";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_dialog_activity);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        ((TextView) findViewById(R.id.alert_title)).setText(extras.getString(EXTRA_TITLE));
        String message = extras.getString(EXTRA_MESSAGE);
        TextView messageView = (TextView) findViewById(R.id.alert_message);
        messageView.setText(message);
        messageView.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);

        Button positive = (Button) findViewById(R.id.alert_positive);
        positive.setText(extras.getString(EXTRA_POSITIVE));
        positive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED + 2);
                finish();
            }
        });
        Button negative = (Button) findViewById(R.id.alert_negative);
        negative.setText(extras.getString(EXTRA_NEGATIVE));
        negative.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }
}
