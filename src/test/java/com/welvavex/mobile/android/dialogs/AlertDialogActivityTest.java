/*
 * Drives AlertDialogActivity through a launch intent carrying the title, message and both button
 * labels, then reads the result code that each button sets.
 */
package com.welvavex.mobile.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogActivityTest {

    /**
     * Builds a fresh activity from the four text extras and runs it through setup so its views
     * exist before any lookup.
     */
    private AlertDialogActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlertDialogActivity.class)
                .putExtra(AlertDialogActivity.EXTRA_TITLE, "Delete?")
                .putExtra(AlertDialogActivity.EXTRA_MESSAGE, "Really")
                .putExtra(AlertDialogActivity.EXTRA_POSITIVE, "Yes")
                .putExtra(AlertDialogActivity.EXTRA_NEGATIVE, "No");
        return Robolectric.buildActivity(AlertDialogActivity.class, intent).setup().get();
    }

    @Test
    public void positiveAnswersTwoAndNegativeAnswersCanceled() {
        AlertDialogActivity alert = open();
        assertEquals("Delete?", ((TextView) alert.findViewById(R.id.alert_title)).getText().toString());
        assertEquals("Yes", ((TextView) alert.findViewById(R.id.alert_positive)).getText().toString());
        alert.findViewById(R.id.alert_positive).performClick();
        // RESULT_CANCELED is 0, so the positive button is expected to return 2.
        assertEquals(Activity.RESULT_CANCELED + 2, shadowOf(alert).getResultCode());

        // A second, unused instance is opened because the first one has already set its result.
        alert = open();
        alert.findViewById(R.id.alert_negative).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(alert).getResultCode());
    }
}
