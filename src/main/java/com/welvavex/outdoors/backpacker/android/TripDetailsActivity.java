/*
 * Shows one trip's details in a fragment and lets the user make that trip the guide trip or clear
 * it. onCreate passes the intent's tripId, serverId and productId to the fragment, defaulting each
 * to -1. The left button turns the shown trip into the guide trip and opens the map. The right
 * button clears the guide trip. updateViews runs on every resume and after clearing, and shows
 * only one of the two buttons depending on whether the shown trip is the guide trip.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarBaseActivity;
import com.welvavex.mobile.android.fragments.TripDetailsFragment;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/** 
 * Android activity for the Trip Details tool
 * 
 */

public class TripDetailsActivity extends UtilBarBaseActivity 
{
	/**
	 * Set by updateViews and leftClicked. rightClicked resets the application's guide trip only
	 * while this is true.
	 */
	protected boolean isGuideTrip;
	
	protected TripDetailsFragment detailsFragment = null;
	protected int tripId;

	protected String getViewTitle() 
	{		
		return this.getString(R.string.tool_trip_detail);
	}
	
	protected int utilViewLayout() 
	{
		return R.layout.trip_details;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		leftButton.setBackgroundResource(R.drawable.button_uguide);
		rightButton.setBackgroundResource(R.drawable.button_clear);
		
		Bundle extras = getIntent().getExtras();  
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Read without a default, so a missing extra gives 0. It is used only as the fallback id
		// in updateViews until the fragment has a trip.
		tripId = extras.getInt("tripId");
		detailsFragment = getDetailsFragment();
		detailsFragment.setTripId(extras.getInt("tripId", -1));
		detailsFragment.setServerId(extras.getInt("serverId", -1));
		detailsFragment.setProductId(extras.getInt("productId", -1));
		fragmentTransaction.add(R.id.fragment_container, detailsFragment, "toolfragment"); 
		fragmentTransaction.commit(); 
	}

	/**
	 * @return a new fragment showing the trip details
	 */
	protected TripDetailsFragment getDetailsFragment() {
		return new TripDetailsFragment();
	}	
	
	@Override
	public void leftClicked(View sender) {
		Trip guideTrip = detailsFragment.getTrip();	
		if (guideTrip != null) {
			// The trip being recorded cannot also be its own guide. For example, with active trip
			// 7 shown here, the user gets the error toast and nothing changes.
			if (getOutdoorsApplication().tripActive() && guideTrip.getId() == getOutdoorsApplication().getCurrentTrip().getId()){
				Toast.makeText(this, R.string.use_active_trip_as_guide_error_msg, Toast.LENGTH_SHORT).show();
			}
			else {
				detailsFragment.saveLocalCopyOfTrip();

				getOutdoorsApplication().setGuideTrip(guideTrip);
				isGuideTrip = true;
				
				// set the shared preference
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
				// Turns on the guide-trip overlay preference before the map activity starts.
				editor.putBoolean(getString(R.string.pref_overlay_guide_trip), true);
				editor.commit();
		    	
				startActivity(new Intent(this, MapActivity.class));		
			}
		}
	}
	
	@Override
	public void rightClicked(View sender) {
		if (isGuideTrip) {
			getOutdoorsApplication().resetGuideTrip();			
		}
		// Runs even when nothing was reset. After a reset, guideTrip() is checked again, so the
		// left button is shown.
		updateViews();
	}
	
	
	@Override
	protected void updateViews() {
		// Recomputed on every resume because the guide trip can be changed or cleared from other
		// screens. Compared with the trip shown, else (not loaded yet) with the intent's tripId.
		int shownTripId = detailsFragment != null && detailsFragment.getTrip() != null ? detailsFragment.getTrip().getId() : tripId;
		isGuideTrip = getOutdoorsApplication().guideTrip() != null && getOutdoorsApplication().guideTrip().getId() == shownTripId;
		if (isGuideTrip) {
			leftButton.setVisibility(View.INVISIBLE);
			rightButton.setVisibility(View.VISIBLE);						
		}
		else {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.INVISIBLE);			
		}
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		updateViews();
	}
}
