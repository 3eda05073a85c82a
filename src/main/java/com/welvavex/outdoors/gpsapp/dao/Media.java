/*
 * Describes one photo or video that belongs to a point and writes it as one object in the app's
 * field stream format. serialize writes eight fields in a fixed order, and deserialize reads them
 * back in that same order. The read calls pass -1 as the default for the two ids and 0 for size
 * and dirty flags. keepLocalIds decides whether the point id read back is kept.
 */
package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.IOException;

/**
 * A photo or video attached to a point of interest.
 */
public class Media {

	public static final String TYPE_PHOTO = "photo";
	public static final String TYPE_VIDEO = "video";

	/**
	 * Stays -1 until AddMedia or AddYoutubeMedia copies the mediaId from the server response into
	 * it.
	 */
	private int serverId = -1;
	private int poiId = -1;
	/**
	 * New media count as a photo unless setType changes it.
	 */
	private String type = TYPE_PHOTO;
	private String contentType;
	/** Content URI or file name of the local copy. */
	private String filename;
	private String youTubeMediaID;
	private long size;
	/** Non-zero while the media has changes not yet uploaded. */
	private int dirtyFlags;

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setPoiId(int poiId) {
		this.poiId = poiId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getYouTubeMediaID() {
		return youTubeMediaID;
	}

	public void setYouTubeMediaID(String youTubeMediaID) {
		this.youTubeMediaID = youTubeMediaID;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getDirtyFlags() {
		return dirtyFlags;
	}

	public void setDirtyFlags(int dirtyFlags) {
		this.dirtyFlags = dirtyFlags;
	}

	/**
	 * This field order is the record layout, and deserialize reads fields in exactly this order.
	 * Adding, removing or moving a field needs the same change in both methods, or every later
	 * field is read into the wrong member.
	 */
	public void serialize(ObjectOutputStream out) throws IOException {
		out.startWritingObject();
		out.writeIntField(serverId);
		out.writeIntField(poiId);
		out.writeUTFField(type);
		out.writeUTFField(contentType);
		out.writeUTFField(filename);
		out.writeUTFField(youTubeMediaID);
		out.writeLongField(size);
		out.writeIntField(dirtyFlags);
		out.doneWritingObject();
	}

	/** keepLocalIds false drops the local point id (the record came from elsewhere). */
	public static Media deserialize(ObjectInputStream in, boolean keepLocalIds) throws IOException {
		Media media = new Media();
		in.startReadingObject();
		media.serverId = in.readIntField(-1);
		media.poiId = in.readIntField(-1);
		media.type = in.readUTFField();
		media.contentType = in.readUTFField();
		media.filename = in.readUTFField();
		media.youTubeMediaID = in.readUTFField();
		media.size = in.readLongField(0);
		media.dirtyFlags = in.readIntField(0);
		in.doneReadingObject();
		// poiId is read first and reset afterwards instead of being skipped, so the stream stays
		// aligned with the fields that follow. serverId is kept.
		if (!keepLocalIds) {
			media.poiId = -1;
		}
		return media;
	}
}
