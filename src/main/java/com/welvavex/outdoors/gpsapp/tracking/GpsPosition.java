package com.welvavex.outdoors.gpsapp.tracking;

import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.IOException;

/**
 * One recorded point of a track; it may have no fix.
 */
public class GpsPosition {

	private GpsFixData gpsFixData;

	public GpsPosition(GpsFixData gpsFixData) {
		this.gpsFixData = gpsFixData;
	}

	public GpsFixData getGpsFixData() {
		return gpsFixData;
	}

	public boolean hasPositionData() {
		return gpsFixData != null;
	}

	/** A presence flag, then latitude and longitude when there is a fix. */
	public void serialize(ObjectOutputStream out) throws IOException {
		out.writeFieldPresent(gpsFixData != null);
		if (gpsFixData != null) {
			out.writeDouble(gpsFixData.getLatitude());
			out.writeDouble(gpsFixData.getLongitude());
		}
	}

	public static GpsPosition deserialize(ObjectInputStream in) throws IOException {
		if (in.nextFieldPresent()) {
			double latitude = in.readDouble();
			return new GpsPosition(new GpsFixData(latitude, in.readDouble()));
		}
		return new GpsPosition(null);
	}
}
