/*
 * Tests the preferred-location picker. Before each activity starts, Home and Cabin are added and
 * Cabin is made preferred. The list shows a current-location row ahead of the stored locations.
 * Picking a row stores it as preferred and returns its id. Deleting goes through a confirmation
 * activity, and its result code decides whether anything is removed.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.locations.UserLocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogUserLocationTest {
    private UserLocationManager locations;
    /**
     * Ids returned by addLocation, later compared with the preferred location and with the result
     * extra.
     */
    private long home, cabin;
    private DialogUserLocation activity;
    private ListView list;

    @Before
    public void setUp() {
        locations = ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getUserLocationManager();
        // Locations are added and the preference set before the activity is built, because setup()
        // fills the list from the manager.
        home = locations.addLocation("Home", 40.0, -105.0);
        cabin = locations.addLocation("Cabin", 41.0, -106.0);
        locations.setPreferredLocation(cabin);
        activity = Robolectric.buildActivity(DialogUserLocation.class).setup().get();
        list = (ListView) activity.findViewById(R.id.location_list);
    }

    /**
     * Asks the adapter for a new view on every call, so a row reflects the data as it is now, for
     * example after a delete.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Counts rows straight from the manager's cursor rather than the list, and closes the cursor
     * once the count is taken.
     */
    private int count() {
        Cursor cursor = locations.getLocationsCursor();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void listsLocationsWithPreferredChecked() {
        // Three rows: the current-location entry at position 0, then Home, then Cabin.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("<Current Location>", ((TextView) row(0).findViewById(R.id.location_name)).getText().toString());
        assertEquals("Home", ((TextView) row(1).findViewById(R.id.location_name)).getText().toString());
        assertFalse(((CheckBox) row(0).findViewById(R.id.default_check)).isChecked());
        assertFalse(((CheckBox) row(1).findViewById(R.id.default_check)).isChecked());
        assertTrue(((CheckBox) row(2).findViewById(R.id.default_check)).isChecked());
    }

    @Test
    public void pickingSavesPreferredAndReturnsId() {
        // Position 1 is Home, because row 0 is the current-location entry.
        shadowOf(list).performItemClick(1);
        assertEquals(home, locations.getPreferredLocation().getId());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(home, shadowOf(activity).getResultIntent().getLongExtra("locationId", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingPreferredAfterConfirmResetsToCurrent() {
        row(2).findViewById(R.id.delete_button).performClick();
        // The delete button starts a confirmation activity. Its intent is taken here so a result
        // can be delivered for it.
        Intent alert = shadowOf(activity).getNextStartedActivity();
        // Code 2 (RESULT_CANCELED + 2) confirms the delete. Removing the preferred Cabin drops the
        // count from 3 to 2 and resets the preference to id 0, the current-location row.
        shadowOf(activity).receiveResult(alert, Activity.RESULT_CANCELED + 2, null);
        assertEquals(2, count());
        assertEquals(0L, locations.getPreferredLocation().getId());
        assertTrue(((CheckBox) row(0).findViewById(R.id.default_check)).isChecked());
    }

    @Test
    public void cancelledConfirmationDeletesNothing() {
        row(1).findViewById(R.id.delete_button).performClick();
        Intent alert = shadowOf(activity).getNextStartedActivity();
        // Plain RESULT_CANCELED declines, so the count stays at 3 and Cabin stays preferred.
        shadowOf(activity).receiveResult(alert, Activity.RESULT_CANCELED, null);
        assertEquals(3, count());
        assertEquals(cabin, locations.getPreferredLocation().getId());
    }
}
