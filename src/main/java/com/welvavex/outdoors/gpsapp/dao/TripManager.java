package com.welvavex.outdoors.gpsapp.dao;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.Application;

import java.io.InputStream;
import java.util.Vector;

/**
 * Keeps the trips on the device. The shared instance is a SQLiteTripManager.
 */
public abstract class TripManager {

	private static TripManager instance;

	public static synchronized TripManager getInstance() {
		if (instance == null) {
			instance = new SQLiteTripManager(Application.getPlatformProvider().getContext());
		}
		return instance;
	}

	/** Stores the trip; a trip with id -1 is stored as a new trip and gets its id. */
	public abstract void saveTrip(Trip trip);

	/** The trip with its points, media and tracks. */
	public abstract Trip getFullTrip(int tripId);

	/** The remove* hooks are overridden by RMSTripManager; nothing calls them on the shared instance. */
	public void removeGpsData(Trip trip) {
	}

	public void removeTrackFromTrip(Track trackToRemove, Trip trip) {
	}

	public void removePOIFromTrip(PointOfInterest poiToRemove, Trip trip) {
	}

	/** Deletes every trip whose server id is not among serverIdsToExclude (Integers). */
	public abstract void deleteTripsExcludingServerIds(Vector serverIdsToExclude);

	/** -1 when no trip has this server id. */
	public abstract int getTripLocalIdByServerId(int serverId);

	public abstract boolean exists(int serverId);

	/** Ids of the trips whose flags match every {flagIndex, value} pair, value 1 for set, 0 for clear. */
	public abstract int[] getTripIdsByFlags(int[][] flag_value);

	public abstract void deleteTrip(int tripId);

	public abstract void setServerOwnerIdByTripId(int ownerId, int tripId);

	/** Stores a point's media data; returns the stored file's name. */
	public abstract String saveMedia(byte[] data, int poi_id);

	public abstract void saveThumbnail(byte[] data, int poi_id, int width, int height);

	/** The stored media data of a point, or null. */
	public abstract InputStream getMedia(int poi_id);
}
