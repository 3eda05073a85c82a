/*
 * Computes the great-circle midpoint of two coordinates on a sphere, working in radians and
 * converting back to degrees for the result.
 */
package com.welvavex.mobile.geodetic;

/**
 * Geodesy helpers on a spherical earth.
 */
public class GeodeticUtil {

	/**
	 * Midpoint of the great circle between the two coordinates.
	 */
	public static GeodeticCoordinate findMidpoint(GeodeticCoordinate from, GeodeticCoordinate to) {
		double lat1 = Math.toRadians(from.getLatitude());
		double lon1 = Math.toRadians(from.getLongitude());
		double lat2 = Math.toRadians(to.getLatitude());
		double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
		double bx = Math.cos(lat2) * Math.cos(dLon);
		double by = Math.cos(lat2) * Math.sin(dLon);
		double lat = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + bx) * (Math.cos(lat1) + bx) + by * by));
		// From (0, 0) to (0, 90): bx is 0 and by is 1, so the latitude is 0 and the longitude is
		// 45.
		double lon = lon1 + Math.atan2(by, Math.cos(lat1) + bx);
		return new GeodeticCoordinate(Math.toDegrees(lat), Math.toDegrees(lon));
	}
}
