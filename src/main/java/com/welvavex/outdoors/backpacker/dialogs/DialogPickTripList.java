/*
 * Trip picker dialog: onCreate takes a cursor of all trips from the trip manager and binds its
 * "name" column into a one-line list, with a separate view shown while the cursor has no rows. The
 * cursor stays open for the whole life of the screen and is closed in onDestroy.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogActivity;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

/**
 * Lists the saved trips; tapping one returns result code 2 with its local id as int extra "tripId".
 */
public class DialogPickTripList extends DialogActivity {

	private Cursor trips;

	@Override
	protected String getViewTitle() {
		return getString(R.string.pick_trip_title);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_pick_trip_list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the confirming side of the button bar is left, since picking a row is itself the
		// answer.
		leftButton.setVisibility(View.GONE);
		// The cast throws ClassCastException unless the trip manager instance is the SQLite one.
		trips = ((SQLiteTripManager) TripManager.getInstance()).getTripsCursor();
		ListView list = (ListView) findViewById(R.id.pick_trip_list);
		list.setEmptyView(findViewById(R.id.pick_trip_empty));
		list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, trips,
				new String[] { "name" }, new int[] { android.R.id.text1 }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				// The id is the row's _id column, which SimpleCursorAdapter requires and passes
				// here, narrowed to int.
				result.putExtra("tripId", (int) id);
				// RESULT_CANCELED is 0, so the code sent is 2, which is neither RESULT_OK nor a
				// plain cancel.
				setResult(RESULT_CANCELED + 2, result);
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// The cursor opened in onCreate is released here, once the list no longer reads it.
		trips.close();
		super.onDestroy();
	}
}
