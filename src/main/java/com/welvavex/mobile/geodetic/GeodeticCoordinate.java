/*
 * Holds a latitude and longitude and turns them into display text. It first shifts them into
 * another datum when that datum has a non-zero offset. It then writes each angle with its
 * hemisphere letter in decimal, degrees-minutes or degrees-minutes-seconds form.
 */
package com.welvavex.mobile.geodetic;

import java.util.Locale;

/**
 * A WGS84 latitude/longitude in degrees.
 */
public class GeodeticCoordinate {

	/**
	 * Codes for formatAngle; any other format value prints a signed decimal with six places and no
	 * hemisphere letter.
	 */
	private static final int FORMAT_DEGREES_MINUTES = 1;
	private static final int FORMAT_DEGREES_MINUTES_SECONDS = 2;

	protected double latitude;
	protected double longitude;

	public GeodeticCoordinate(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Latitude and longitude in the datum, in one of the FORMAT_ forms, joined by the separator.
	 */
	public String formatLocation(int format, Datum datum, String separator) {
		double[] latLon = toDatum(datum);
		return formatAngle(latLon[0], format, 'N', 'S') + separator + formatAngle(latLon[1], format, 'E', 'W');
	}

	/**
	 * Abridged Molodensky shift from WGS84 to the datum.
	 */
	private double[] toDatum(Datum datum) {
		// WGS84 and NAD83 both have zero shifts, so they return the stored values unchanged even
		// though their flattenings differ.
		if (datum == null || (datum.dx == 0 && datum.dy == 0 && datum.dz == 0)) {
			return new double[] { latitude, longitude };
		}
		Datum from = Datum.WGS84;
		double lat = Math.toRadians(latitude);
		double lon = Math.toRadians(longitude);
		double sinLat = Math.sin(lat), cosLat = Math.cos(lat), sinLon = Math.sin(lon), cosLon = Math.cos(lon);
		// e2 is the squared eccentricity; rn and rm are the prime-vertical and meridian radii of
		// curvature at this latitude, which scale the metre shifts into angles.
		double e2 = from.f * (2 - from.f);
		double rn = from.a / Math.sqrt(1 - e2 * sinLat * sinLat);
		double rm = from.a * (1 - e2) / Math.pow(1 - e2 * sinLat * sinLat, 1.5);
		double da = datum.a - from.a;
		double df = datum.f - from.f;
		// shifts from WGS84 to the datum are the negated datum-to-WGS84 ones
		double dx = -datum.dx, dy = -datum.dy, dz = -datum.dz;
		// dLat and dLon come out in radians and are converted to degrees before they are added to
		// the stored values.
		double dLat = (-dx * sinLat * cosLon - dy * sinLat * sinLon + dz * cosLat
				+ (from.a * df + from.f * da) * Math.sin(2 * lat)) / rm;
		double dLon = (-dx * sinLon + dy * cosLon) / (rn * cosLat);
		return new double[] { latitude + Math.toDegrees(dLat), longitude + Math.toDegrees(dLon) };
	}

	private static String formatAngle(double angle, int format, char positive, char negative) {
		char hemisphere = angle < 0 ? negative : positive;
		double value = Math.abs(angle);
		// The degrees are truncated: 45.5125 gives 45 degrees and 30.75 minutes, printed as N 45°
		// 30.750', or in seconds form as N 45° 30' 45.0".
		int degrees = (int) value;
		double minutes = (value - degrees) * 60;
		switch (format) {
		case FORMAT_DEGREES_MINUTES:
			return String.format(Locale.US, "%c %d\u00b0 %06.3f'", hemisphere, degrees, minutes);
		case FORMAT_DEGREES_MINUTES_SECONDS:
			int wholeMinutes = (int) minutes;
			return String.format(Locale.US, "%c %d\u00b0 %02d' %04.1f\"", hemisphere, degrees, wholeMinutes, (minutes - wholeMinutes) * 60);
		default:
			return String.format(Locale.US, "%.6f", angle);
		}
	}
}
