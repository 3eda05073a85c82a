/*
 * Models a waypoint with coordinates, its order in the trip, a server id and upload state, and an
 * optional Media that is written inside the point's own record. serialize writes a presence marker
 * before the media so that deserialize knows whether a nested Media follows. keepLocalIds is
 * passed down to Media, so the point id and the media's point id are reset together.
 * onUploadComplete clears the dirty flags of the point and its media in one step.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.IOException;

/**
 * A waypoint of a trip, with at most one media item.
 */
public class PointOfInterest {

	/**
	 * Stays -1 until the point gets a local id; deserialize sets it back to -1 when keepLocalIds
	 * is false.
	 */
	private int id = -1;
	/**
	 * Stays -1 until the server assigns one. AddPoi sends it as pointId and stores the pointId
	 * from the response here.
	 */
	private int serverId = -1;
	private String name;
	private String description;
	private double latitude;
	private double longitude;
	private int orderInTrip;
	/** Non-zero while the point has changes not yet uploaded. */
	private int dirtyFlags;
	private Media media;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public int getOrderInTrip() {
		return orderInTrip;
	}

	public void setOrderInTrip(int orderInTrip) {
		this.orderInTrip = orderInTrip;
	}

	public int getDirtyFlags() {
		return dirtyFlags;
	}

	public void setDirtyFlags(int dirtyFlags) {
		this.dirtyFlags = dirtyFlags;
	}

	/** null when the point has no media. */
	public Media getMedia() {
		return media;
	}

	public void setMedia(Media media) {
		this.media = media;
	}

	/** The point and its media are on the server: nothing is left to upload. */
	public void onUploadComplete() {
		// Clears the flags of both the point and its media together, so neither is left marked as
		// pending after the upload.
		dirtyFlags = 0;
		if (media != null) {
			media.setDirtyFlags(0);
		}
	}

	public void serialize(ObjectOutputStream out) throws IOException {
		out.startWritingObject();
		out.writeIntField(id);
		out.writeIntField(serverId);
		out.writeUTFField(name);
		out.writeUTFField(description);
		out.writeDoubleField(latitude);
		out.writeDoubleField(longitude);
		out.writeIntField(orderInTrip);
		out.writeIntField(dirtyFlags);
		// Media may be null, so a marker is written first. For example, a point without media
		// writes false and then goes straight to doneWritingObject.
		out.writeFieldPresent(media != null);
		if (media != null) {
			media.serialize(out);
		}
		out.doneWritingObject();
	}

	/** keepLocalIds false drops the local id (the record came from elsewhere). */
	public static PointOfInterest deserialize(ObjectInputStream in, boolean keepLocalIds) throws IOException {
		PointOfInterest poi = new PointOfInterest();
		in.startReadingObject();
		poi.id = in.readIntField(-1);
		poi.serverId = in.readIntField(-1);
		poi.name = in.readUTFField();
		poi.description = in.readUTFField();
		poi.latitude = in.readDoubleField(0);
		poi.longitude = in.readDoubleField(0);
		poi.orderInTrip = in.readIntField(0);
		poi.dirtyFlags = in.readIntField(0);
		// Reads a nested Media only when the marker says one was written; otherwise media stays
		// null.
		if (in.nextFieldPresent()) {
			poi.media = Media.deserialize(in, keepLocalIds);
		}
		in.doneReadingObject();
		// id is reset after the whole object is read, so the stream stays aligned. serverId is
		// kept.
		if (!keepLocalIds) {
			poi.id = -1;
		}
		return poi;
	}
}
