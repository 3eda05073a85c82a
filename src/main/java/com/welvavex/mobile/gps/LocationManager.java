package com.welvavex.mobile.gps;

import com.welvavex.mobile.android.gps.AndroidLocationManager;

/**
 * Source of the device position. One instance is active at a time.
 */
public abstract class LocationManager {

	private static LocationManager activeLocationManager;

	/**
	 * The active location manager: an AndroidLocationManager.
	 */
	public static synchronized LocationManager getActiveLocationManager() {
		if (activeLocationManager == null) {
			activeLocationManager = new AndroidLocationManager();
		}
		return activeLocationManager;
	}

	/**
	 * The last quick position fix, or null when there is none.
	 */
	public abstract GpsFixData getFastFixPosition();
}
