package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.file.RecordStore;
import com.welvavex.mobile.file.RecordStoreException;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.ObjectOutputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.RMSTripManager;

import java.io.IOException;
import java.util.Vector;

/**
 * A trip: its description, points of interest and tracks, its server state (ids, flags, dirty
 * flags, revision) and, in the record stores, its record ids.
 */
public class Trip {

	/** Local id; in the record stores, the id of the trip record. */
	private int id = -1;
	/** Id of the trip's index record in the record stores. */
	private int indexId = -1;
	private int serverId = -1;
	private int productId = -1;
	private int serverOwnerId = -1;
	private String name;
	private String description;
	private String summary;
	private String trailHead;
	private Activity activity = ActivityManager.getActivityById(ActivityManager.OTHER_ID);
	/** Meters. */
	private long totalDistance;
	/** Bit i is flag i. */
	private int flags;
	/** Non-zero while the trip has changes not yet uploaded. */
	private int dirtyFlags;
	private int revisionNum;
	/** The trip's date in ms, which orders trips in the record stores. */
	private long date;
	private Vector points = new Vector();
	private Vector tracks = new Vector();
	private Track currentTrack;
	/** False for a trip read without its points and tracks. */
	private boolean fullyLoaded = true;

	private static final Object SAVE_LOCK = new Object();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getIndexId() {
		return indexId;
	}

	public void setIndexId(int indexId) {
		this.indexId = indexId;
	}

	public int getServerId() {
		return serverId;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getServerOwnerId() {
		return serverOwnerId;
	}

	public void setServerOwnerId(int serverOwnerId) {
		this.serverOwnerId = serverOwnerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** HTML. */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getTrailHead() {
		return trailHead;
	}

	public void setTrailHead(String trailHead) {
		this.trailHead = trailHead;
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public long getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(long totalDistance) {
		this.totalDistance = totalDistance;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean getFlag(int flagIndex) {
		return (flags & (1 << flagIndex)) != 0;
	}

	public void setFlag(int flagIndex, boolean value) {
		if (value) {
			flags |= 1 << flagIndex;
		} else {
			flags &= ~(1 << flagIndex);
		}
	}

	public int getDirtyFlags() {
		return dirtyFlags;
	}

	public void setDirtyFlags(int dirtyFlags) {
		this.dirtyFlags = dirtyFlags;
	}

	public int getRevisionNum() {
		return revisionNum;
	}

	public void setRevisionNum(int revisionNum) {
		this.revisionNum = revisionNum;
	}

	public void incrementRevisionNumByOne() {
		revisionNum++;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/** Vector of PointOfInterest. */
	public Vector getPoints() {
		return points;
	}

	/** Vector of Track. */
	public Vector getTracks() {
		return tracks;
	}

	public void setCurrentTrack(Track currentTrack) {
		this.currentTrack = currentTrack;
	}

	/** The number of points that have media. */
	public int getMediaCount() {
		int count = 0;
		for (int i = 0; i < points.size(); i++) {
			if (((PointOfInterest) points.elementAt(i)).getMedia() != null) {
				count++;
			}
		}
		return count;
	}

	/** A trip has been uploaded once the server has given it an id. */
	public boolean isUploaded() {
		return serverId != -1;
	}

	/**
	 * Takes the trip record id and the date from an index record "id|date"; an index record of
	 * the old form holds only the date, and the index record id is then the trip record id too.
	 */
	public void setIdAndTimeStamp(String indexRecord, int indexId) {
		int separator = indexRecord.indexOf('|');
		if (separator != -1) {
			id = Integer.parseInt(indexRecord.substring(0, separator));
			date = Long.parseLong(indexRecord.substring(separator + 1));
		} else {
			id = indexId;
			date = Long.parseLong(indexRecord);
		}
	}

	/** This trip if it was read whole; otherwise the whole trip, read again from the record stores. */
	public Trip getFullTrip() {
		if (fullyLoaded) {
			return this;
		}
		return RMSTripManager.getTrip(indexId, true);
	}

	/** Drops the tracks and saves the trip in the record stores. */
	public void removeGpsData() {
		tracks.removeAllElements();
		currentTrack = new Track();
		saveAsync();
	}

	/**
	 * Saves the trip in the record stores on a background thread: a trip with record ids replaces
	 * its trip record; any other gets a new trip record and a new index record "id|date".
	 */
	public void saveAsync() {
		final byte[] record;
		try {
			record = serialize();
		} catch (IOException e) {
			Debug.debugWrite("Trip::saveAsync unable to serialize trip " + id + ": " + e, true);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				save(record);
			}
		}).start();
	}

	private void save(byte[] record) {
		synchronized (SAVE_LOCK) {
			RecordStore tripStore = null;
			RecordStore tripIndex = null;
			try {
				tripStore = Application.getPlatformProvider().openRecordStore(RMSTripManager.TRIP_STORE, true);
				if (id != -1 && indexId != -1) {
					tripStore.setRecord(id, record, 0, record.length);
				} else {
					tripIndex = Application.getPlatformProvider().openRecordStore(RMSTripManager.TRIP_INDEX, true);
					if (date == 0) {
						date = System.currentTimeMillis();
					}
					int tripId = tripStore.addRecord(record, 0, record.length);
					byte[] indexRecord = (tripId + "|" + date).getBytes();
					indexId = tripIndex.addRecord(indexRecord, 0, indexRecord.length);
					id = tripId;
				}
			} catch (RecordStoreException e) {
				Debug.debugWrite("Trip::save unable to save trip " + id + ": " + e, true);
			} finally {
				if (tripStore != null) {
					tripStore.closeRecordStore();
				}
				if (tripIndex != null) {
					tripIndex.closeRecordStore();
				}
			}
		}
	}

	/** The trip in the app's record format, starting with the type id Serialization.TYPE_TRIP. */
	public byte[] serialize() throws IOException {
		ObjectOutputStream out = new ObjectOutputStream();
		Serialization.writeType(out, Serialization.TYPE_TRIP);
		out.startWritingObject();
		out.writeIntField(id);
		out.writeIntField(serverId);
		out.writeIntField(productId);
		out.writeIntField(serverOwnerId);
		out.writeUTFField(name);
		out.writeUTFField(description);
		out.writeUTFField(summary);
		out.writeUTFField(trailHead);
		out.writeIntField(activity.getId());
		out.writeLongField(totalDistance);
		out.writeIntField(flags);
		out.writeIntField(dirtyFlags);
		out.writeIntField(revisionNum);
		out.writeLongField(date);
		out.writeIntField(points.size());
		for (int i = 0; i < points.size(); i++) {
			((PointOfInterest) points.elementAt(i)).serialize(out);
		}
		out.writeIntField(tracks.size());
		for (int i = 0; i < tracks.size(); i++) {
			((Track) tracks.elementAt(i)).serialize(out);
		}
		out.doneWritingObject();
		return out.toByteArray();
	}

	/** A trip received from elsewhere: its local ids are dropped. */
	public static Trip deserialize(byte[] data) throws IOException {
		return deserialize(false, data, false);
	}

	public static Trip deserialize(boolean keepLocalIds, byte[] data) throws IOException {
		return deserialize(keepLocalIds, data, false);
	}

	/**
	 * Reads a trip that serialize wrote. keepLocalIds false drops the local ids of the trip, its
	 * points and tracks (for a record that came from elsewhere); headerOnly skips the points and
	 * tracks (getFullTrip reads them later).
	 */
	public static Trip deserialize(boolean keepLocalIds, byte[] data, boolean headerOnly) throws IOException {
		ObjectInputStream in = new ObjectInputStream(new PositionalInputStream(data));
		try {
			Serialization.verifyType(in, Serialization.TYPE_TRIP);
			Trip trip = new Trip();
			in.startReadingObject();
			trip.id = in.readIntField(-1);
			trip.serverId = in.readIntField(-1);
			trip.productId = in.readIntField(-1);
			trip.serverOwnerId = in.readIntField(-1);
			trip.name = in.readUTFField();
			trip.description = in.readUTFField();
			trip.summary = in.readUTFField();
			trip.trailHead = in.readUTFField();
			trip.activity = ActivityManager.getActivityById(in.readIntField(ActivityManager.OTHER_ID));
			trip.totalDistance = in.readLongField(0);
			trip.flags = in.readIntField(0);
			trip.dirtyFlags = in.readIntField(0);
			trip.revisionNum = in.readIntField(0);
			trip.date = in.readLongField(0);
			if (headerOnly) {
				trip.fullyLoaded = false;
			} else {
				int count = in.readIntField(0);
				for (int i = 0; i < count; i++) {
					trip.points.addElement(PointOfInterest.deserialize(in, keepLocalIds));
				}
				count = in.readIntField(0);
				for (int i = 0; i < count; i++) {
					trip.tracks.addElement(Track.deserialize(in, keepLocalIds));
				}
			}
			in.doneReadingObject();
			if (!keepLocalIds) {
				trip.id = -1;
			}
			return trip;
		} finally {
			in.close();
		}
	}

	/** Deserialized trips share no state, so nothing is left to settle after a batch of them. */
	public static void postDeserialization() {
	}
}
