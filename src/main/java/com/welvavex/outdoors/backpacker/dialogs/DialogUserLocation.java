/*
 * Lists saved user locations from a cursor and lets the user pick one as the preferred location or
 * delete one after confirmation. A location with id 0 represents the current position and becomes
 * the preferred location whenever none is stored. Picking a row or ticking its check box stores
 * the preference and finishes with RESULT_OK and the chosen id. Deletion takes two steps:
 * deleteLocation records the id and opens a confirmation with request code 16, and
 * onActivityResult deletes only when that request returns RESULT_CANCELED + 2.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.mobile.android.locations.UserLocation;
import com.welvavex.mobile.android.locations.UserLocationManager;

/**
 * Allows user to specify home location.
 */
public class DialogUserLocation extends DialogActivity {

	/** Current user location. */
	private final UserLocation currentLocation = new UserLocation(0L, "<Current Location>", 0.0, 0.0, null);

	/** Home location. */
	private UserLocation preferredLocation;

	/**
	 * Id awaiting confirmation, or -1 when none; reset to -1 after every confirmation result,
	 * confirmed or not.
	 */
	private long locationToDelete;

	private UserLocationManager locationManager;

	private ListView locationListView;
	private Cursor locationCursor;


	@Override
	protected String getViewTitle() {
		return getString(R.string.location);
	}


	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_locations;
	}


	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		locationManager = getOutdoorsApplication().getUserLocationManager();
		preferredLocation = locationManager.getPreferredLocation();
		if (preferredLocation == null) {
			preferredLocation = currentLocation;
		}
		setupListView();
	}


	/**
	 * add home location
	 */
	public void addLocation() {
		showDialog(DIALOG_ADD_LOCATION);
	}


	private void reallyDeleteLocation(long id) {
		// Skips deletion when a result arrives with no pending id.
		if (locationToDelete != -1L) {
			locationManager.deleteLocation(id);
			// Deleting the preferred location resets the stored preference to 0, so after the
			// requery the check mark moves to the current-location row.
			if (id == preferredLocation.getId()) {
				locationManager.setPreferredLocation(0L);
				preferredLocation = currentLocation;
			}
			updateList();
		}
		locationToDelete = -1L;
	}


	/**
	 * Delete a location.
	 * 
	 * @param id
	 */
	private void deleteLocation(long id) {
		locationToDelete = id;
		showAlertDialog(16, R.string.delete_location_title, "", R.string.ok, R.string.cancel);
	}


	/**
	 * Set the preferred location to the saved home location.
	 * 
	 * @param locationId
	 */
	private void setPreferredLocation(long locationId) {
		locationManager.setPreferredLocation(locationId);
		Intent data = new Intent();
		data.putExtra("locationId", locationId);
		setResult(RESULT_OK, data);
		finish();
	}


	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// deactivate here pairs with requery in onResume, so the list picks up changes made while
		// paused.
		if (locationCursor != null)
			locationCursor.deactivate();
	}


	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (locationCursor != null)
			locationCursor.requery();
	}


	@Override
	public void onDestroy() {
		if (locationCursor != null) {
			locationCursor.close();
		}
		super.onDestroy();
	}


	private void locationSelected(long locationId) {
		setPreferredLocation(locationId);
	}


	private void updateList() {
		if (locationCursor != null) {
			locationCursor.requery();
		}
	}


	private void setupListView() {
		locationCursor = locationManager.getLocationsCursor();
		locationListView = findViewById(R.id.location_list);

		locationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg3 is the row id the adapter takes from the cursor, the id of that location,
				// so tapping a row selects it and closes the dialog.
				locationSelected(arg3);
			}

		});

		SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(this, R.layout.item_location_checkable,
				locationCursor, new String[] { "name" }, new int[] { R.id.location_name }) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.item_location_checkable, null);
				}
				TextView name = view.findViewById(R.id.location_name);
				final CheckBox defaultCheck = view.findViewById(R.id.default_check);
				final ImageButton deleteButton = view.findViewById(R.id.delete_button);
				// Each row is bound by moving the shared cursor to its position, then reading
				// column 0 as the id and column 1 as the name.
				locationCursor.moveToPosition(position);
				final long id = locationCursor.getLong(0);
				// Listeners are attached on every bind because a recycled view would otherwise
				// keep the id of an earlier row.
				defaultCheck.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						setPreferredLocation(id);
					}
				});
				// Row id 0 is the current-location entry: its name comes from currentLocation and
				// its delete button is hidden but keeps its layout space, so it cannot be deleted.
				if (id == 0) {
					deleteButton.setVisibility(View.INVISIBLE);
					name.setText(currentLocation.getName());
					defaultCheck.setChecked(currentLocation.getId() == preferredLocation.getId());
				} else {
					name.setText(locationCursor.getString(1));
					defaultCheck.setChecked(id == preferredLocation.getId());
					deleteButton.setVisibility(View.VISIBLE);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							deleteLocation(id);
						}
					});
				}
				return view;
			}
		};
		locationListView.setAdapter(cursorAdapter);

	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 16:
			// RESULT_CANCELED + 2 counts as confirmation; any other result clears the pending id
			// without deleting.
			if (resultCode == RESULT_CANCELED + 2) {
				reallyDeleteLocation(locationToDelete);
			} else {
				locationToDelete = -1L;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
