/*
 * Opens the trip edit dialog for a trip saved through TripManager and checks that the four text
 * fields are filled from that trip. It then edits the fields and checks that the left button
 * returns the trip id and the new texts as result extras. The dialog receives only the trip id, so
 * it has to load the trip itself.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import com.welvavex.Singletons;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogTripEditTest {

	@Test
	public void showsTheTripAndReturnsTheEdits() throws Exception {
		// Resetting the singletons first means this test starts from a fresh TripManager.
		Singletons.reset();
		Trip trip = new Trip();
		trip.setName("Ridge Loop");
		// The markup stays as literal text in the field, as the matching assertion below shows.
		trip.setDescription("<b>Steep</b>");
		trip.setSummary("Five miles");
		trip.setTrailHead("Lot B");
		TripManager.getInstance().saveTrip(trip);

		// The saved trip's id is the only link between the test's trip and the dialog.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogTripEdit.class).putExtra("tripId", trip.getId());
		DialogTripEdit dialog = Robolectric.buildActivity(DialogTripEdit.class, intent).setup().get();
		EditText name = dialog.findViewById(R.id.TitleEditView);
		EditText description = dialog.findViewById(R.id.DescriptionEditView);
		EditText summary = dialog.findViewById(R.id.SummaryEditView);
		EditText trailHead = dialog.findViewById(R.id.ToTrailHeadEditView);
		assertEquals("Ridge Loop", name.getText().toString());
		assertEquals("<b>Steep</b>", description.getText().toString());
		assertEquals("Five miles", summary.getText().toString());
		assertEquals("Lot B", trailHead.getText().toString());

		name.setText("Ridge");
		description.setText("Flat");
		summary.setText("Two miles");
		trailHead.setText("Lot C");
		dialog.findViewById(R.id.left_button).performClick();

		// RESULT_CANCELED is 0, so the expected code is 2, the same code the other dialogs return
		// from their left button.
		assertEquals(Activity.RESULT_CANCELED + 2, shadowOf(dialog).getResultCode());
		Intent result = shadowOf(dialog).getResultIntent();
		// A default of -1 makes a missing extra fail against the real id.
		assertEquals(trip.getId(), result.getIntExtra("tripId", -1));
		assertEquals("Ridge", result.getStringExtra("tripName"));
		assertEquals("Flat", result.getStringExtra("tripDesc"));
		assertEquals("Two miles", result.getStringExtra("tripSummary"));
		assertEquals("Lot C", result.getStringExtra("tripTrailHead"));
	}
}
