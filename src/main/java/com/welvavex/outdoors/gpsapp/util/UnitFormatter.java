package com.welvavex.outdoors.gpsapp.util;

import java.util.Locale;

/**
 * Formats values for display in the app's units (miles).
 */
public class UnitFormatter {

	private static final double METERS_PER_MILE = 1609.344;

	/** A distance in meters as miles with one decimal, e.g. "2.5 mi". */
	public String getDistanceValue(long meters) {
		return String.format(Locale.US, "%.1f mi", meters / METERS_PER_MILE);
	}
}
