/*
 * Checks GeodeticCoordinate.formatLocation in decimal, degree-minute and degree-minute-second
 * formats, and checks that converting to another datum shifts the text only slightly.
 */
package com.welvavex.mobile.geodetic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class GeodeticCoordinateTest {

	@Test
	public void formatsInTheFormatAndDatum() {
		GeodeticCoordinate point = new GeodeticCoordinate(45.5, -110.25);
		assertEquals("45.500000, -110.250000", point.formatLocation(0, Datum.fromName("wgs84"), ", "));
		// Worked example: 0.5° is 30 minutes and 0.25° is 15, with the signs turned into N and W.
		assertEquals("N 45\u00b0 30.000', W 110\u00b0 15.000'", point.formatLocation(1, Datum.WGS84, ", "));
		assertEquals("N 45\u00b0 30' 00.0\", W 110\u00b0 15' 00.0\"", point.formatLocation(2, Datum.WGS84, ", "));
		// NAD27 positions differ from WGS84 ones by some metres
		String nad27 = point.formatLocation(0, Datum.fromName("NAD27"), ", ");
		assertNotEquals("45.500000, -110.250000", nad27);
		assertEquals(45.5, Double.parseDouble(nad27.split(", ")[0]), 0.001);
	}
}
