package com.welvavex.mobile.android.gps;

import android.content.Context;
import android.location.Location;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;

/**
 * Location manager on Android's location service of the application's context.
 */
public class AndroidLocationManager extends LocationManager {

	/**
	 * The newest last-known location of Android's providers, or null when none has one.
	 */
	@Override
	public GpsFixData getFastFixPosition() {
		android.location.LocationManager androidLocationManager = (android.location.LocationManager) Application
				.getPlatformProvider().getContext().getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		try {
			for (String provider : androidLocationManager.getProviders(false)) {
				Location location = androidLocationManager.getLastKnownLocation(provider);
				if (location != null && (newest == null || location.getTime() > newest.getTime())) {
					newest = location;
				}
			}
		} catch (SecurityException e) {
			// no location permission: no fix
		}
		return newest == null ? null : new GpsFixData(newest.getLatitude(), newest.getLongitude());
	}
}
