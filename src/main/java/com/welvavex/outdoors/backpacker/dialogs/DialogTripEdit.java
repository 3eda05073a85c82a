/*
 * Loads a trip by the tripId extra, shows its name, description, summary and trailhead text in
 * editable fields, and returns all four edited texts with the trip id when the left button is
 * pressed. The trip is read through SQLiteTripManager, so TripManager.getInstance() must return
 * that implementation.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

public class DialogTripEdit extends DialogActivity {
	private Trip trip;

	protected EditText nameField;
	protected EditText descriptionField;
	protected EditText summary;
	protected EditText toTrailHead;


	@Override
	protected String getViewTitle() {
		return getString(R.string.edit_trip);
	}


	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_trip_edit;
	}


	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			trip = ((SQLiteTripManager) TripManager.getInstance()).retrieveTrip(bundle.getInt("tripId"), true, false);
		}
		nameField = findViewById(R.id.TitleEditView);
		descriptionField = findViewById(R.id.DescriptionEditView);
		nameField.setText(trip.getName());
		descriptionField.setText(trip.getDescription());
		summary = findViewById(R.id.SummaryEditView);
		toTrailHead = findViewById(R.id.ToTrailHeadEditView);
		summary.setText(trip.getSummary());
		toTrailHead.setText(trip.getTrailHead());
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the name and description go into the bundle; summary and trailhead are not saved
		// here.
		outState.putString("trip-name", nameField.getText().toString());
		outState.putString("trip-desc", descriptionField.getText().toString());
		super.onSaveInstanceState(outState);
	}


	@Override
	public void leftClicked(View view) {
		Intent i = new Intent();
		i.putExtra("tripId", trip.getId());
		i.putExtra("tripName", nameField.getText().toString());
		i.putExtra("tripDesc", descriptionField.getText().toString());
		i.putExtra("tripSummary", summary.getText().toString());
		i.putExtra("tripTrailHead", toTrailHead.getText().toString());
		// Nothing here writes to the database; the caller gets the id and the four texts under the
		// tripId, tripName, tripDesc, tripSummary and tripTrailHead keys with result code
		// RESULT_CANCELED + 2.
		setResult(RESULT_CANCELED + 2, i);
		finish();
	}
}
