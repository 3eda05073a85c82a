/*
 * Checks that tapping either the upgrade button or the upgrade icon of the upgrade screen starts a
 * view intent for the address in the upgrade_url string resource.
 */
package com.welvavex.outdoors.backpackerle.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeInfoActivityTest {

    @Test
    public void bothImagesOpenTheUpgradeAddress() {
        UpgradeInfoActivity activity = Robolectric.buildActivity(UpgradeInfoActivity.class).setup().get();
        for (int id : new int[] { R.id.upgrade_button, R.id.upgrade_icon }) {
            activity.findViewById(id).performClick();
            // Reading the next started activity removes it, so each pass checks only the intent
            // that its own click started.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(activity.getString(R.string.upgrade_url), intent.getDataString());
        }
    }
}
