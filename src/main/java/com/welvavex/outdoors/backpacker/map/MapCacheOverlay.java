/*
 * Layer dialog for the map cache screen; it hands the base dialog the map-cache overlay preference
 * keys, defaults and display names, and sets the public-land preference key.
 */
package com.welvavex.outdoors.backpacker.map;

import android.os.Bundle;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.backpacker.dialogs.DialogMapOverlay;

public class MapCacheOverlay extends DialogMapOverlay {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
	}

	protected void setupOverlays(){
		setupOverlays(R.array.mapcache_overlay_prefs, R.array.mapcache_overlay_defaults, R.array.mapcache_overlay_names);
		publicLandPref = getString(R.string.mapcache_pref_overlay_public_land);
	}
}
