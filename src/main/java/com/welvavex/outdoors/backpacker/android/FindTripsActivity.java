/*
 * Shows a find-trips screen with two panels, a pro-trips list and a trip search, that the user
 * switches between, and three promo boxes that a PackageSelector fills with packages.
 */
package com.welvavex.outdoors.backpacker.android;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.welvavex.outdoors.backpacker.widgets.PackageSelector;

public class FindTripsActivity extends BackpackerBaseActivity {
	private PackageSelector packageSelector;
	private LinearLayout proTrips, tripSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_trips_activity);
		
		proTrips = (LinearLayout)findViewById(R.id.pro_trips);
		tripSearch = (LinearLayout)findViewById(R.id.trip_search);
		
        packageSelector = new PackageSelector(this);
        // Each promo key is tied to its view id once in onCreate, so that showPackages in onResume
        // can fill those same views every time the screen comes back to the foreground.
        packageSelector.mapPackageToView("proBox01", R.id.promoBox01);
        packageSelector.mapPackageToView("proBox02", R.id.promoBox02);
        packageSelector.mapPackageToView("proBox03", R.id.promoBox03);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		packageSelector.showPackages();
	}
	
	/**
	 * The two handlers mirror each other, so after either call exactly one of proTrips and
	 * tripSearch is visible; GONE also frees the hidden panel's layout space.
	 */
	public void selectedPro(View sender) {
		proTrips.setVisibility(View.VISIBLE);
		tripSearch.setVisibility(View.GONE);
	}
	
	public void selectedSearch(View sender) {
		proTrips.setVisibility(View.GONE);
		tripSearch.setVisibility(View.VISIBLE);
	}
}
