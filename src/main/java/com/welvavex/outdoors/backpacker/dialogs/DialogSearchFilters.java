/*
 * Builds an alert dialog whose four spinners (activity, distance, difficulty, trailhead) open at
 * the positions last saved in default shared preferences. The activity choices come from
 * ActivityManager with an all-activities entry placed first, while the other three come from
 * string-array resources through setupSpinner. Pressing search writes the chosen positions back,
 * dismisses the dialog and then calls the caller's listener. Cancel only dismisses, leaving
 * preferences untouched and the listener uncalled.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.welvavex.outdoors.backpacker.android.R;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;

import java.util.Vector;

public class DialogSearchFilters extends AlertDialog {
	
	/**
	 * The dialog's content view holding the search filter fields and buttons.
	 */
	protected View view;
	
	/**
	 * The listener receives this dialog and BUTTON_POSITIVE, and only after the new filter
	 * positions have been committed.
	 */
	public DialogSearchFilters(Context context, final DialogInterface.OnClickListener listener) {
		super(context);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.dialog_search_filters, null);
		
		Vector<Activity> activities = ActivityManager.getActivities();
		// One slot longer than the activity list because position 0 is the all-activities entry;
		// activity n sits at position n+1, so three activities give four names.
		String[] activityNames = new String[activities.size()+1];
		// First option is All Activities
		activityNames[0] = getContext().getString(R.string.all_activities);
		for ( int n = 0; n < activities.size(); n++ ) {
			activityNames[n+1] = activities.elementAt(n).getName();
		}
		
		// Read the last search filters from preferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Stored values are spinner positions, not ids; 0 on first use selects the first entry of
		// each list, which for activities is all activities.
		int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", 0);
		int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
		int difficultyPreferenceIndex = prefs.getInt("search_filters_difficulty_index", 0);
		int trailHeadPreferenceIndex = prefs.getInt("search_filters_trailhead_index", 0);
		
		final Spinner activitySpinner = view.findViewById(R.id.activitySpinner);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter <String> (getContext(), android.R.layout.simple_spinner_item, activityNames);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		activitySpinner.setAdapter(arrayAdapter);
		activitySpinner.setSelection(activityPreferenceIndex);
		
		final Spinner distanceSpinner = setupSpinner(R.id.distSpinner, R.array.select_search_distance); 
		distanceSpinner.setSelection(distancePreferenceIndex);
		final Spinner difficultySpinner = setupSpinner(R.id.difficultySpinner, R.array.select_search_difficulty); 
		difficultySpinner.setSelection(difficultyPreferenceIndex);
		final Spinner trailHeadSpinner = setupSpinner(R.id.trailHeadSpinner, R.array.select_search_trailhead); 
		trailHeadSpinner.setSelection(trailHeadPreferenceIndex);
		
		// Set the listener for OK Button in the Dialog box
		Button searchButton = view.findViewById(R.id.search_button);
		searchButton.setOnClickListener(new  android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Save the search filters to user preferences
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
				editor.putInt("search_filters_activity_index", activitySpinner.getSelectedItemPosition());
				editor.putInt("search_filters_distance_index", distanceSpinner.getSelectedItemPosition());
				editor.putInt("search_filters_difficulty_index", difficultySpinner.getSelectedItemPosition());
				editor.putInt("search_filters_trailhead_index", trailHeadSpinner.getSelectedItemPosition());
				// commit writes synchronously, so a listener that reads these preferences right
				// after sees the new positions.
				editor.commit();
				
				DialogSearchFilters.this.dismiss();
				listener.onClick(DialogSearchFilters.this, DialogInterface.BUTTON_POSITIVE);
			}
		});
		// Set the listener for Cancel Button in the Dialog box
		Button cancelButton = view.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new android.view.View.OnClickListener() {	

			@Override
			public void onClick(View v) {
				DialogSearchFilters.this.dismiss();
			}
		});
	
		// Set the custom view on the dialog. This will show all the search fields.
		setView(view);
	}	
	
	/**
	 * Reads the spinner from the view field, so it works only after the constructor has inflated
	 * that view; the array resource fixes the order of choices that the saved positions index
	 * into.
	 */
	protected Spinner setupSpinner(int spinnerId, int spinnerItemsArray) {
		Spinner spinner = view.findViewById(spinnerId);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(), spinnerItemsArray, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		return spinner;
	}
}
