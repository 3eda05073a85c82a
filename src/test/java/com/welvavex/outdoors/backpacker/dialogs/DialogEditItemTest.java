/*
 * Tests the edit-item dialog activity, which shows a label and an editable value from intent
 * extras and returns the edited value as its result. The first test checks that the label, value
 * and input type are applied. It also checks that the left button finishes with result code 2 and
 * the new text under "itemValue". The second test checks that with no extras both fields are
 * empty.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogEditItemTest {

    @Test
    public void showsLabelAndValueAndLeftButtonReturnsEditedText() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogEditItem.class)
                .putExtra("itemLabel", "Cache size")
                .putExtra("itemValue", "50")
                .putExtra("itemInputType", InputType.TYPE_CLASS_NUMBER);
        DialogEditItem dialog = Robolectric.buildActivity(DialogEditItem.class, intent).setup().get();

        assertEquals("Cache size", ((TextView) dialog.findViewById(R.id.itemLabelView1)).getText().toString());
        EditText value = (EditText) dialog.findViewById(R.id.editText1);
        assertEquals("50", value.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, value.getInputType());

        // Editing before the click shows that the result carries the field's current text, not the
        // value first passed in.
        value.setText("75");
        dialog.findViewById(R.id.left_button).performClick();

        assertTrue(dialog.isFinishing());
        assertEquals(2, shadowOf(dialog).getResultCode());
        assertEquals("75", shadowOf(dialog).getResultIntent().getStringExtra("itemValue"));
    }

    @Test
    public void withoutExtrasShowsEmptyFields() {
        // No intent at all, so every extra is missing. The missing strings must show as empty
        // fields.
        DialogEditItem dialog = Robolectric.buildActivity(DialogEditItem.class).setup().get();

        assertEquals("", ((TextView) dialog.findViewById(R.id.itemLabelView1)).getText().toString());
        assertEquals("", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
    }
}
