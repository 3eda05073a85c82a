/*
 * Shows an LVLDialog over a plain activity and checks each of its actions. Buy opens the store
 * page for this package. Email support starts a plain-text send to the support address with
 * account and device details. Exit and the back key finish the activity. Every action checked here
 * ends by finishing the activity that owns the dialog.
 */
package com.welvavex.mobile.vending.licensing.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.vending.licensing.R;
import com.welvavex.mobile.config.ConfigurationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LVLDialogTest {
    private Activity activity;
    private LVLDialog dialog;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The string resource id passed in becomes the dialog title, which the first test checks.
        dialog = new LVLDialog(activity, R.string.app_name);
        dialog.show();
    }

    @Test
    public void showsTitleAndBuyOpensStorePage() {
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
        dialog.findViewById(R.id.buy_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link carries this app's package name followed by a feature parameter.
        assertEquals("market://details?id=" + activity.getPackageName() + "&feature=search_result", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emailSupportSendsDeviceDetails() {
        // The configured user email is what the body's User Name line reports.
        ConfigurationManager.userEmail.set("hiker@example.com");
        dialog.findViewById(R.id.email_support_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        assertArrayEquals(new String[] { activity.getString(R.string.support_email_address) },
                intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The assert's message is the whole body, so a failure prints exactly what was sent.
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("User Name: hiker@example.com") && text.contains("Version: ")
                && text.contains("Manufacturer: " + Build.MANUFACTURER) && text.contains("Model: " + Build.MODEL)
                && text.contains("Firmware: " + Build.VERSION.RELEASE));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishes() {
        dialog.findViewById(R.id.exit_button).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFinishes() {
        // Calls onKeyDown directly with a back press instead of dispatching a key event through
        // the window.
        dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
