package com.welvavex.mobile.gps;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.gps.AndroidLocationManager;

/**
 * Source of the device position. One instance is active at a time.
 */
public abstract class LocationManager {

	private static LocationManager activeLocationManager;

	/**
	 * The active location manager, an AndroidLocationManager on the application's context unless one
	 * was made before.
	 */
	public static synchronized LocationManager getActiveLocationManager() {
		if (activeLocationManager == null) {
			activeLocationManager = new AndroidLocationManager(Application.getPlatformProvider().getContext());
		}
		return activeLocationManager;
	}

	/**
	 * The last quick position fix, or null when there is none.
	 */
	public abstract GpsFixData getFastFixPosition();
}
