/*
 * Stores trips in a SQLite database of five tables: one row per trip, with points, their media and
 * tracks linked to it through trip_id or poi_id, plus a separate table of trip search result rows.
 * saveTrip writes a trip and all its items in one transaction, replacing whatever was stored under
 * its id, and retrieveTrip reads it back, optionally skipping points or tracks. Each track's
 * positions are kept as one blob, written by positionsToBlob and read back by blobToPositions.
 * Lookups by server id, product id or flag bits return local ids, with -1 meaning none, and every
 * query reaches the database through db().
 */
package com.welvavex.allsport.tripmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Keeps trips (with their points, media and tracks) and the rows of the last trip search in a
 * SQLite database.
 */
public class SQLiteTripManager extends TripManager {

	private static final String DATABASE_NAME = "trips.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade for databases created at an older
	 * version; onCreate runs only when no database file exists yet.
	 */
	private static final int DATABASE_VERSION = 1;

	private static final String TRIPS = "trips";
	private static final String POINTS = "points";
	private static final String TRACKS = "tracks";
	private static final String MEDIA = "media";
	private static final String TRIP_SEARCH_RESULTS = "trip_search_results";

	/**
	 * Owns the database connection, so the tables in onCreate are built on the first call to db().
	 */
	private final SQLiteOpenHelper helper;

	public SQLiteTripManager(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Tables are linked only by id columns (trip_id, poi_id) with no foreign keys, so
				// deleteTripItems has to remove child rows itself.
				db.execSQL("CREATE TABLE " + TRIPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_id INTEGER, "
						+ "product_id INTEGER, owner_id INTEGER, name TEXT, description TEXT, summary TEXT, "
						+ "trailhead TEXT, activity INTEGER, total_distance INTEGER, flags INTEGER, "
						+ "dirty_flags INTEGER, revision INTEGER, date INTEGER)");
				db.execSQL("CREATE TABLE " + POINTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER, "
						+ "server_id INTEGER, name TEXT, description TEXT, latitude REAL, longitude REAL, "
						+ "order_in_trip INTEGER, dirty_flags INTEGER)");
				// Media rows hang off a point through poi_id; retrieveMedia reads only the first
				// row for each point.
				db.execSQL("CREATE TABLE " + MEDIA + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, poi_id INTEGER, "
						+ "server_id INTEGER, type TEXT, content_type TEXT, filename TEXT, youtube_id TEXT, "
						+ "size INTEGER, dirty_flags INTEGER)");
				// positions holds the byte layout written by positionsToBlob.
				db.execSQL("CREATE TABLE " + TRACKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip_id INTEGER, "
						+ "name TEXT, distance INTEGER, positions BLOB)");
				db.execSQL("CREATE TABLE " + TRIP_SEARCH_RESULTS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "server_id INTEGER, name TEXT, total_distance INTEGER, activity INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * SQLiteOpenHelper keeps the database open after the first call, so fetching it for each
	 * operation does not reopen it.
	 */
	private SQLiteDatabase db() {
		return helper.getWritableDatabase();
	}

	// ****** Trips ******

	/**
	 * A trip with id -1 gets a new id; any other replaces the stored trip of that id, its points,
	 * media and tracks. Points and tracks keep their ids where no other row holds them.
	 */
	@Override
	public void saveTrip(Trip trip) {
		SQLiteDatabase db = db();
		// Everything up to setTransactionSuccessful is one transaction: if any insert throws,
		// endTransaction rolls back and the stored trip stays as it was.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("server_id", trip.getServerId());
			values.put("product_id", trip.getProductId());
			values.put("owner_id", trip.getServerOwnerId());
			values.put("name", trip.getName());
			values.put("description", trip.getDescription());
			values.put("summary", trip.getSummary());
			values.put("trailhead", trip.getTrailHead());
			values.put("activity", trip.getActivity().getId());
			values.put("total_distance", trip.getTotalDistance());
			values.put("flags", trip.getFlags());
			values.put("dirty_flags", trip.getDirtyFlags());
			values.put("revision", trip.getRevisionNum());
			values.put("date", trip.getDate());
			// A new trip takes the row id SQLite assigns, written back so the points and tracks
			// below use it as their trip_id.
			if (trip.getId() == -1) {
				trip.setId((int) db.insertOrThrow(TRIPS, null, values));
			} else {
				values.put("_id", trip.getId());
				// REPLACE deletes any row with this _id and inserts the new values, so a trip id
				// that is not stored yet is created under that id.
				db.insertWithOnConflict(TRIPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
				// Old points, media and tracks are removed before the new ones go in, which frees
				// their ids so insertKeepingId can reuse them.
				deleteTripItems(db, trip.getId());
			}
			// Points are inserted in vector order, but reading back sorts by order_in_trip, so
			// that field decides the order a caller gets.
			for (int i = 0; i < trip.getPoints().size(); i++) {
				insertPoint(db, trip.getId(), (PointOfInterest) trip.getPoints().elementAt(i));
			}
			for (int i = 0; i < trip.getTracks().size(); i++) {
				insertTrack(db, trip.getId(), (Track) trip.getTracks().elementAt(i));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void insertPoint(SQLiteDatabase db, int tripId, PointOfInterest poi) {
		ContentValues values = new ContentValues();
		values.put("trip_id", tripId);
		values.put("server_id", poi.getServerId());
		values.put("name", poi.getName());
		values.put("description", poi.getDescription());
		values.put("latitude", poi.getLatitude());
		values.put("longitude", poi.getLongitude());
		values.put("order_in_trip", poi.getOrderInTrip());
		values.put("dirty_flags", poi.getDirtyFlags());
		// The point's id is written back before its media row is built, because the media row
		// links to it through poi_id.
		poi.setId(insertKeepingId(db, POINTS, values, poi.getId()));

		Media media = poi.getMedia();
		if (media != null) {
			media.setPoiId(poi.getId());
			values = new ContentValues();
			values.put("poi_id", poi.getId());
			values.put("server_id", media.getServerId());
			values.put("type", media.getType());
			values.put("content_type", media.getContentType());
			values.put("filename", media.getFilename());
			values.put("youtube_id", media.getYouTubeMediaID());
			values.put("size", media.getSize());
			values.put("dirty_flags", media.getDirtyFlags());
			db.insertOrThrow(MEDIA, null, values);
		}
	}

	private void insertTrack(SQLiteDatabase db, int tripId, Track track) {
		ContentValues values = new ContentValues();
		values.put("trip_id", tripId);
		values.put("name", track.getName());
		values.put("distance", track.getDistance());
		values.put("positions", positionsToBlob(track.getPositions()));
		track.setId(insertKeepingId(db, TRACKS, values, track.getId()));
	}

	/** Inserts the row under id when that id is free, otherwise under a new id; returns the id used. */
	private int insertKeepingId(SQLiteDatabase db, String table, ContentValues values, int id) {
		// -1 means the object has never been stored; for example, a point with id 7 is inserted as
		// row 7 when no row holds 7, and otherwise it gets a new id and the object is updated to
		// it.
		if (id != -1) {
			values.put("_id", id);
			// With CONFLICT_IGNORE, a taken id leaves the existing row untouched, and a -1 result
			// is the cue to fall back to a new id.
			if (db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
				return id;
			}
			// _id must be dropped so the fallback insert lets SQLite pick the id instead of
			// colliding again.
			values.remove("_id");
		}
		return (int) db.insertOrThrow(table, null, values);
	}

	private void deleteTripItems(SQLiteDatabase db, int tripId) {
		String[] args = new String[] { String.valueOf(tripId) };
		// Media goes first because its rows are found through the trip's point rows, which the
		// next delete removes.
		db.delete(MEDIA, "poi_id IN (SELECT _id FROM " + POINTS + " WHERE trip_id = ?)", args);
		db.delete(POINTS, "trip_id = ?", args);
		db.delete(TRACKS, "trip_id = ?", args);
	}

	@Override
	public Trip getFullTrip(int tripId) {
		return retrieveTrip(tripId, true, true);
	}

	/**
	 * The trip of this id, with its points and their media if withPoints, with its tracks if
	 * withTracks; null when there is no such trip.
	 */
	public Trip retrieveTrip(int tripId, boolean withPoints, boolean withTracks) {
		SQLiteDatabase db = db();
		String[] args = new String[] { String.valueOf(tripId) };
		Trip trip = null;
		// The selection is on the primary key, so at most one row can match.
		Cursor cursor = db.query(TRIPS, null, "_id = ?", args, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				trip = new Trip();
				trip.setId(getInt(cursor, "_id"));
				trip.setServerId(getInt(cursor, "server_id"));
				trip.setProductId(getInt(cursor, "product_id"));
				trip.setServerOwnerId(getInt(cursor, "owner_id"));
				trip.setName(getString(cursor, "name"));
				trip.setDescription(getString(cursor, "description"));
				trip.setSummary(getString(cursor, "summary"));
				trip.setTrailHead(getString(cursor, "trailhead"));
				trip.setActivity(ActivityManager.getActivityById(getInt(cursor, "activity")));
				trip.setTotalDistance(getLong(cursor, "total_distance"));
				trip.setFlags(getInt(cursor, "flags"));
				trip.setDirtyFlags(getInt(cursor, "dirty_flags"));
				trip.setRevisionNum(getInt(cursor, "revision"));
				trip.setDate(getLong(cursor, "date"));
			}
		} finally {
			cursor.close();
		}
		// Points and tracks are not queried for a missing trip.
		if (trip == null) {
			return null;
		}
		if (withPoints) {
			// _id breaks ties between points with the same order_in_trip, so the read order is
			// stable.
			cursor = db.query(POINTS, null, "trip_id = ?", args, null, null, "order_in_trip, _id");
			try {
				while (cursor.moveToNext()) {
					PointOfInterest poi = new PointOfInterest();
					poi.setId(getInt(cursor, "_id"));
					poi.setServerId(getInt(cursor, "server_id"));
					poi.setName(getString(cursor, "name"));
					poi.setDescription(getString(cursor, "description"));
					poi.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
					poi.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
					poi.setOrderInTrip(getInt(cursor, "order_in_trip"));
					poi.setDirtyFlags(getInt(cursor, "dirty_flags"));
					// This is one extra query per point; a point without a media row gets null
					// media.
					poi.setMedia(retrieveMedia(db, poi.getId()));
					trip.getPoints().addElement(poi);
				}
			} finally {
				cursor.close();
			}
		}
		if (withTracks) {
			// Tracks come back ordered by row id, which insertKeepingId may have reused from
			// earlier saves.
			cursor = db.query(TRACKS, null, "trip_id = ?", args, null, null, "_id");
			try {
				while (cursor.moveToNext()) {
					Track track = new Track();
					track.setId(getInt(cursor, "_id"));
					track.setName(getString(cursor, "name"));
					track.setDistance(getLong(cursor, "distance"));
					// Positions are appended to the new track's own vector; a null blob leaves it
					// empty.
					blobToPositions(cursor.getBlob(cursor.getColumnIndex("positions")), track.getPositions());
					trip.getTracks().addElement(track);
				}
			} finally {
				cursor.close();
			}
		}
		return trip;
	}

	private Media retrieveMedia(SQLiteDatabase db, int poiId) {
		// If several rows name this point, only the first one returned is used.
		Cursor cursor = db.query(MEDIA, null, "poi_id = ?", new String[] { String.valueOf(poiId) }, null, null, null);
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			Media media = new Media();
			media.setPoiId(poiId);
			media.setServerId(getInt(cursor, "server_id"));
			media.setType(getString(cursor, "type"));
			media.setContentType(getString(cursor, "content_type"));
			media.setFilename(getString(cursor, "filename"));
			media.setYouTubeMediaID(getString(cursor, "youtube_id"));
			media.setSize(getLong(cursor, "size"));
			media.setDirtyFlags(getInt(cursor, "dirty_flags"));
			return media;
		} finally {
			cursor.close();
		}
	}

	/** Every stored trip, by name; columns _id (the local trip id) and name. */
	public Cursor getTripsCursor() {
		// The caller owns the returned cursor and must close it.
		return db().query(TRIPS, new String[] { "_id", "name" }, null, null, null, null, "name");
	}

	@Override
	public void deleteTrip(int tripId) {
		SQLiteDatabase db = db();
		// Child rows and the trip row are removed together; a failure leaves all of them in place.
		db.beginTransaction();
		try {
			deleteTripItems(db, tripId);
			db.delete(TRIPS, "_id = ?", new String[] { String.valueOf(tripId) });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void deleteTripsExcludingServerIds(Vector serverIdsToExclude) {
		// Ids are collected first and deleted only after the cursor is closed, so no rows change
		// while it is being read.
		Vector tripIds = new Vector();
		Cursor cursor = db().query(TRIPS, new String[] { "_id", "server_id" }, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				// Matching uses Integer equality, so the vector must hold Integer server ids for a
				// trip to be kept.
				if (!serverIdsToExclude.contains(Integer.valueOf(cursor.getInt(1)))) {
					tripIds.addElement(Integer.valueOf(cursor.getInt(0)));
				}
			}
		} finally {
			cursor.close();
		}
		for (int i = 0; i < tripIds.size(); i++) {
			// Each deletion runs in its own transaction, so a failure partway leaves the earlier
			// trips deleted.
			deleteTrip(((Integer) tripIds.elementAt(i)).intValue());
		}
	}

	@Override
	public int getTripLocalIdByServerId(int serverId) {
		return getTripIdWhere("server_id = ?", serverId);
	}

	@Override
	public boolean exists(int serverId) {
		return getTripLocalIdByServerId(serverId) != -1;
	}

	/** The local id of the trip bought as this in-app product, -1 if none. */
	public int getTripIdByProductId(int productId) {
		return getTripIdWhere("product_id = ?", productId);
	}

	private int getTripIdWhere(String selection, int value) {
		Cursor cursor = db().query(TRIPS, new String[] { "_id" }, selection, new String[] { String.valueOf(value) },
				null, null, "_id");
		try {
			return cursor.moveToFirst() ? cursor.getInt(0) : -1;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Each pair in flag_value is {bit index, wanted bit value}, and a trip matches only when every
	 * pair holds; for flags 5 (binary 101), {2, 1} holds since (5 >> 2) & 1 is 1, while {1, 1}
	 * fails since (5 >> 1) & 1 is 0. An empty array matches every trip, a wanted value other than
	 * 0 or 1 matches none, and ids come back in ascending order.
	 */
	@Override
	public int[] getTripIdsByFlags(int[][] flag_value) {
		Vector matches = new Vector();
		Cursor cursor = db().query(TRIPS, new String[] { "_id", "flags" }, null, null, null, null, "_id");
		try {
			while (cursor.moveToNext()) {
				int flags = cursor.getInt(1);
				boolean match = true;
				for (int i = 0; i < flag_value.length; i++) {
					if (((flags >> flag_value[i][0]) & 1) != flag_value[i][1]) {
						match = false;
					}
				}
				if (match) {
					matches.addElement(Integer.valueOf(cursor.getInt(0)));
				}
			}
		} finally {
			cursor.close();
		}
		int[] ids = new int[matches.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ((Integer) matches.elementAt(i)).intValue();
		}
		return ids;
	}

	@Override
	public void setServerOwnerIdByTripId(int ownerId, int tripId) {
		ContentValues values = new ContentValues();
		values.put("owner_id", ownerId);
		// No row is changed when the trip id is not stored.
		db().update(TRIPS, values, "_id = ?", new String[] { String.valueOf(tripId) });
	}

	// ****** Media data ******

	@Override
	public String saveMedia(byte[] data, int poi_id) {
		return null;
	}

	@Override
	public void saveThumbnail(byte[] data, int poi_id, int width, int height) {
	}

	@Override
	public InputStream getMedia(int poi_id) {
		return null;
	}

	// ****** Trip search results ******

	/** Adds a page of search results (trips with server id, name, total distance and activity). */
	public void insertTripResults(Vector<Trip> trips) {
		SQLiteDatabase db = db();
		db.beginTransaction();
		try {
			// Rows are appended to whatever earlier pages left; clearTripSearchResults starts a
			// new list.
			for (int i = 0; i < trips.size(); i++) {
				Trip trip = trips.elementAt(i);
				ContentValues values = new ContentValues();
				values.put("server_id", trip.getServerId());
				values.put("name", trip.getName());
				values.put("total_distance", trip.getTotalDistance());
				values.put("activity", trip.getActivity().getId());
				db.insertOrThrow(TRIP_SEARCH_RESULTS, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public int getTripSearchResultCount() {
		Cursor cursor = db().rawQuery("SELECT COUNT(*) FROM " + TRIP_SEARCH_RESULTS, null);
		try {
			// COUNT(*) yields exactly one row; the 0 fallback covers a cursor with none.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}

	/** All results in the order they were added; columns _id, server_id, name, total_distance, activity. */
	public Cursor getAllTripSearchResultsCursor() {
		// Sorting by _id gives insertion order because AUTOINCREMENT never reuses an id; the
		// caller must close the cursor.
		return db().query(TRIP_SEARCH_RESULTS, null, null, null, null, null, "_id");
	}

	public void clearTripSearchResults() {
		// A null where clause deletes every row, but AUTOINCREMENT keeps counting ids from where
		// it was.
		db().delete(TRIP_SEARCH_RESULTS, null, null);
	}

	// ****** Helpers ******

	private static int getInt(Cursor cursor, String column) {
		return cursor.getInt(cursor.getColumnIndex(column));
	}

	private static long getLong(Cursor cursor, String column) {
		return cursor.getLong(cursor.getColumnIndex(column));
	}

	private static String getString(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndex(column));
	}

	/** Each position: a fix flag, then latitude and longitude when there is a fix. */
	private static byte[] positionsToBlob(Vector positions) {
		// DataOutputStream writes big-endian: a 4-byte count, then for each position a 1-byte flag
		// and, with a fix, two 8-byte doubles, latitude first. Two positions, one with a fix and
		// one without, take 4 + 1 + 16 + 1 = 22 bytes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(positions.size());
			for (int i = 0; i < positions.size(); i++) {
				GpsPosition position = (GpsPosition) positions.elementAt(i);
				out.writeBoolean(position.hasPositionData());
				if (position.hasPositionData()) {
					out.writeDouble(position.getGpsFixData().getLatitude());
					out.writeDouble(position.getGpsFixData().getLongitude());
				}
			}
		} catch (IOException e) {
			// not thrown by a byte array stream
		}
		return bytes.toByteArray();
	}

	private static void blobToPositions(byte[] blob, Vector positions) {
		// A null positions column leaves the vector as it was.
		if (blob == null) {
			return;
		}
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(blob));
		try {
			// The count comes first, as positionsToBlob writes it; a blob cut short throws
			// EOFException, which is logged, and the positions read so far stay in the vector.
			int count = in.readInt();
			for (int i = 0; i < count; i++) {
				GpsFixData fix = null;
				if (in.readBoolean()) {
					// Latitude is read into a local so it is taken before longitude, matching the
					// write order.
					double latitude = in.readDouble();
					fix = new GpsFixData(latitude, in.readDouble());
				}
				// A position without a fix is rebuilt with a null fix, so it keeps its place in
				// the sequence.
				positions.addElement(new GpsPosition(fix));
			}
		} catch (IOException e) {
			Debug.debugWrite("SQLiteTripManager unreadable track positions: " + e, true);
		}
	}
}
