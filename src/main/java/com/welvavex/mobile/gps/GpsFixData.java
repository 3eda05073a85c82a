package com.welvavex.mobile.gps;

import com.welvavex.mobile.geodetic.GeodeticCoordinate;

/**
 * A position fix from the GPS, in degrees.
 */
public class GpsFixData extends GeodeticCoordinate {

	public GpsFixData(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
