/*
 * Holds a recorded track as an ordered Vector of GpsPosition plus a length in meters, written as
 * one object. serialize writes a count and then each position, and deserialize uses that count to
 * read the same number of GpsPosition objects, which keeps them in order. keepLocalIds resets only
 * the track id.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.IOException;
import java.util.Vector;

/**
 * A recorded track: its GpsPositions in order and its length in meters.
 */
public class Track {

	private int id = -1;
	private String name;
	private long distance;
	/**
	 * Every element must be a GpsPosition, because serialize casts each one and a different type
	 * would throw ClassCastException.
	 */
	private Vector positions = new Vector();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** Meters. */
	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	/** Vector of GpsPosition. */
	public Vector getPositions() {
		// Returns the live Vector, so a caller that adds or removes elements changes the track
		// itself.
		return positions;
	}

	public void serialize(ObjectOutputStream out) throws IOException {
		out.startWritingObject();
		out.writeIntField(id);
		out.writeUTFField(name);
		out.writeLongField(distance);
		// The count comes before the elements; for example, three positions write 3 followed by
		// three GpsPosition objects.
		out.writeIntField(positions.size());
		for (int i = 0; i < positions.size(); i++) {
			((GpsPosition) positions.elementAt(i)).serialize(out);
		}
		out.doneWritingObject();
	}

	/** keepLocalIds false drops the local id (the record came from elsewhere). */
	public static Track deserialize(ObjectInputStream in, boolean keepLocalIds) throws IOException {
		Track track = new Track();
		in.startReadingObject();
		track.id = in.readIntField(-1);
		track.name = in.readUTFField();
		track.distance = in.readLongField(0);
		// The count decides how many positions are read, and a count of 0 reads none.
		int count = in.readIntField(0);
		for (int i = 0; i < count; i++) {
			track.positions.addElement(GpsPosition.deserialize(in));
		}
		in.doneReadingObject();
		if (!keepLocalIds) {
			track.id = -1;
		}
		return track;
	}
}
