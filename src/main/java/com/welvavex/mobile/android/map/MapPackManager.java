package com.welvavex.mobile.android.map;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;

/**
 * Map packs (named sets of tiles: a bounding rectangle with a zoom range per map type) kept in
 * SQLite, with their tile files under ConfigurationManager.Maps.mapPackRoot. The automatic cache
 * (tiles saved by WelvavexTilePackProvider while browsing) is one more set, whose id is kept in the
 * default preference "pref_automatic_cache_set_id".
 */
public class MapPackManager {

	/** The actions and extra that the map cache screens register for. */
	private static final String ACTION_MAPPACK_UPDATED = "com.welvavex.outdoors.cabelas.hunt.MAPPACK_UPDATED";
	private static final String ACTION_MAPPACK_ADDED = "com.welvavex.outdoors.cabelas.hunt.MAPPACK_ADDED";
	private static final String ACTION_MAPPACK_DELETED = "com.welvavex.outdoors.cabelas.hunt.MAPPACK_DELETED";
	private static final String EXTRA_PACK_ID = "extra_pack_id";
	private static final String PREF_AUTOMATIC_SET_ID = "pref_automatic_cache_set_id";

	/** Average stored tile size in bytes by map type, used for the estimates. */
	private static final String AVG_TYPES = "sahtrp";
	private static final long[] AVG_SIZES = {12288, 20480, 22528, 18432, 15360, 4096};
	private static final long AVG_SIZE_DEFAULT = 15360;

	/** Map type and zoom range of a pack made around a trip. */
	private static final char[] TRIP_MAP_TYPES = {'t'};
	private static final int TRIP_MIN_ZOOM = 9;
	private static final int TRIP_MAX_ZOOM = 16;
	/** Broadcast an update every this many downloaded tiles. */
	private static final int UPDATE_EVERY = 10;

	private final Context context;
	private final SQLiteOpenHelper dbHelper;
	private final int automaticSetId;

	private final Object stateLock = new Object();
	private final HashSet<Integer> creating = new HashSet<Integer>();
	private final HashSet<Integer> downloading = new HashSet<Integer>();
	private final HashSet<Integer> canceling = new HashSet<Integer>();

	public MapPackManager(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		dbHelper = new SQLiteOpenHelper(this.context, "mappacks.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE map_packs (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
						+ " north INTEGER, south INTEGER, east INTEGER, west INTEGER)");
				db.execSQL("CREATE TABLE map_pack_specs (_id INTEGER PRIMARY KEY AUTOINCREMENT, set_id INTEGER,"
						+ " type TEXT, min_zoom INTEGER, max_zoom INTEGER)");
				db.execSQL("CREATE TABLE tiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, set_id INTEGER,"
						+ " quadkey TEXT, type TEXT, x INTEGER, y INTEGER, zoom INTEGER, filename TEXT,"
						+ " size INTEGER DEFAULT 0, mime TEXT, last_accessed INTEGER DEFAULT 0,"
						+ " UNIQUE (set_id, quadkey, type))");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		automaticSetId = findOrCreateAutomaticSet();
	}

	private SQLiteDatabase db() {
		return dbHelper.getWritableDatabase();
	}

	private static String[] args(Object... values) {
		String[] a = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			a[i] = String.valueOf(values[i]);
		}
		return a;
	}

	private int findOrCreateAutomaticSet() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int id = sp.getInt(PREF_AUTOMATIC_SET_ID, -1);
		if (id != -1 && queryLong("SELECT COUNT(*) FROM map_packs WHERE _id=?", args(id)) > 0) {
			return id;
		}
		ContentValues v = new ContentValues();
		v.put("name", "Automatic Tiles");
		id = (int) db().insert("map_packs", null, v);
		sp.edit().putInt(PREF_AUTOMATIC_SET_ID, id).commit();
		return id;
	}

	private long queryLong(String sql, String[] selectionArgs) {
		Cursor c = db().rawQuery(sql, selectionArgs);
		try {
			return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/* ---------------- broadcasts ---------------- */

	private void broadcast(String action, long packId) {
		Intent i = new Intent(action);
		i.putExtra(EXTRA_PACK_ID, packId);
		context.sendBroadcast(i);
	}

	/** Tells the screens that the automatic cache tiles changed. */
	public void sendUpdatedBroadcast() {
		broadcast(ACTION_MAPPACK_UPDATED, automaticSetId);
	}

	/* ---------------- packs ---------------- */

	/** All map packs except the given one; columns "_id" and "name". */
	public Cursor getMapPacksCursorExcluding(int packId) {
		return db().rawQuery("SELECT _id, name FROM map_packs WHERE _id<>? ORDER BY _id", args(packId));
	}

	/** The map packs with the given ids; columns "_id" and "name". */
	public Cursor getMapPacksCursor(Vector<Integer> packIds) {
		StringBuilder in = new StringBuilder();
		String[] a = new String[packIds.size()];
		for (int i = 0; i < a.length; i++) {
			in.append(i == 0 ? "?" : ",?");
			a[i] = String.valueOf(packIds.elementAt(i));
		}
		return db().rawQuery("SELECT _id, name FROM map_packs WHERE _id IN (" + in + ") ORDER BY _id", a);
	}

	/** One row: tiles downloaded, total tiles, bytes used. */
	public Cursor getPackDetailsCursor(int packId) {
		return db().rawQuery("SELECT COUNT(filename), COUNT(*), IFNULL(SUM(size), 0) FROM tiles WHERE set_id=?",
				args(packId));
	}

	/** One row per map type spec of the pack: "type", "min_zoom", "max_zoom". */
	public Cursor getSpecsCursor(int packId) {
		return db().rawQuery("SELECT _id, type, min_zoom, max_zoom FROM map_pack_specs WHERE set_id=? ORDER BY _id",
				args(packId));
	}

	public void updateMapPack(int packId, String name) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		db().update("map_packs", v, "_id=?", args(packId));
		broadcast(ACTION_MAPPACK_UPDATED, packId);
	}

	/** Corner points of the pack rectangle (0 and 2 opposite), or null. */
	public GeoPoint[] getBoundingRect(long packId) {
		Cursor c = db().rawQuery("SELECT north, south, east, west FROM map_packs WHERE _id=? AND north IS NOT NULL",
				args(packId));
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			int n = c.getInt(0), s = c.getInt(1), e = c.getInt(2), w = c.getInt(3);
			return new GeoPoint[] {new GeoPoint(n, w), new GeoPoint(n, e), new GeoPoint(s, e), new GeoPoint(s, w)};
		} finally {
			c.close();
		}
	}

	public char[] getMapTypes(long packId) {
		Cursor c = db().rawQuery("SELECT type FROM map_pack_specs WHERE set_id=? GROUP BY type ORDER BY MIN(_id)",
				args(packId));
		try {
			char[] types = new char[c.getCount()];
			for (int i = 0; c.moveToNext(); i++) {
				types[i] = c.getString(0).charAt(0);
			}
			return types;
		} finally {
			c.close();
		}
	}

	/** Middle zoom level of the downloaded tiles of that type in the pack; -1 if there are none. */
	public int getMidZoomLevel(long packId, char mapType) {
		Cursor c = db().rawQuery("SELECT MIN(zoom), MAX(zoom) FROM tiles WHERE set_id=? AND type=? AND filename IS NOT NULL",
				args(packId, mapType));
		try {
			return c.moveToFirst() && !c.isNull(0) ? (c.getInt(0) + c.getInt(1)) / 2 : -1;
		} finally {
			c.close();
		}
	}

	/** [min, max] zoom of that type in the pack specs, or null. */
	public int[] getZoomLevelRange(long packId, char mapType) {
		Cursor c = db().rawQuery("SELECT MIN(min_zoom), MAX(max_zoom) FROM map_pack_specs WHERE set_id=? AND type=?",
				args(packId, mapType));
		try {
			return c.moveToFirst() && !c.isNull(0) ? new int[] {c.getInt(0), c.getInt(1)} : null;
		} finally {
			c.close();
		}
	}

	public long getTileCountByType(int packId, char mapType) {
		return queryLong("SELECT COUNT(*) FROM tiles WHERE set_id=? AND type=?", args(packId, mapType));
	}

	/* ---------------- creating ---------------- */

	/**
	 * Saves the criteria as a new pack with its tiles still to download. packId -1 gives a new id.
	 * @return the pack id
	 */
	public int createMapPack(String name, long packId, GeoPoint[] corners, char[] mapTypes, int[] minZooms, int[] maxZooms) {
		int[] rect = toRect(corners);
		ContentValues v = new ContentValues();
		if (packId != -1) {
			v.put("_id", packId);
		}
		v.put("name", name);
		v.put("north", rect[0]);
		v.put("south", rect[1]);
		v.put("east", rect[2]);
		v.put("west", rect[3]);
		SQLiteDatabase db = db();
		int id = -1;
		db.beginTransaction();
		try {
			id = (int) db.insert("map_packs", null, v);
			synchronized (stateLock) {
				creating.add(id);
			}
			for (int i = 0; i < mapTypes.length; i++) {
				ContentValues s = new ContentValues();
				s.put("set_id", id);
				s.put("type", String.valueOf(mapTypes[i]));
				s.put("min_zoom", minZooms[i]);
				s.put("max_zoom", maxZooms[i]);
				db.insert("map_pack_specs", null, s);
				insertTileRows(db, id, rect, mapTypes[i], minZooms[i], maxZooms[i]);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			synchronized (stateLock) {
				creating.remove(id);
			}
		}
		broadcast(ACTION_MAPPACK_ADDED, id);
		return id;
	}

	private void insertTileRows(SQLiteDatabase db, int packId, int[] rect, char type, int minZoom, int maxZoom) {
		for (int zoom = Math.max(minZoom, 1); zoom <= maxZoom; zoom++) {
			int[] r = tileRange(rect, zoom);
			for (int x = r[0]; x <= r[2]; x++) {
				for (int y = r[1]; y <= r[3]; y++) {
					ContentValues t = new ContentValues();
					t.put("set_id", packId);
					t.put("quadkey", TileSystem.TileXYToQuadKey(x, y, zoom));
					t.put("type", String.valueOf(type));
					t.put("x", x);
					t.put("y", y);
					t.put("zoom", zoom);
					db.insertWithOnConflict("tiles", null, t, SQLiteDatabase.CONFLICT_IGNORE);
				}
			}
		}
	}

	/** {north, south, east, west} in E6 of the corner points. */
	private static int[] toRect(GeoPoint[] corners) {
		int[] r = {Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE};
		for (GeoPoint p : corners) {
			r[0] = Math.max(r[0], p.getLatitudeE6());
			r[1] = Math.min(r[1], p.getLatitudeE6());
			r[2] = Math.max(r[2], p.getLongitudeE6());
			r[3] = Math.min(r[3], p.getLongitudeE6());
		}
		return r;
	}

	/** {minX, minY, maxX, maxY} of the tiles covering the rectangle at the zoom level. */
	private static int[] tileRange(int[] rect, int zoom) {
		Pixel nw = TileSystem.LatLongToPixelXY(rect[0] / 1E6, rect[3] / 1E6, zoom);
		Pixel se = TileSystem.LatLongToPixelXY(rect[1] / 1E6, rect[2] / 1E6, zoom);
		int[] a = TileSystem.PixelXYToTileXY(nw.x, nw.y);
		int[] b = TileSystem.PixelXYToTileXY(se.x, se.y);
		return new int[] {Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1])};
	}

	/** [0] tile count, [1] estimated bytes; entries whose max zoom is not set yet (below 1) count nothing. */
	private long[] countTilesAndSize(GeoPoint[] corners, char[] mapTypes, int[] minZooms, int[] maxZooms) {
		int[] rect = toRect(corners);
		long count = 0, size = 0;
		for (int i = 0; i < mapTypes.length; i++) {
			long typeCount = 0;
			for (int zoom = Math.max(minZooms[i], 1); zoom <= maxZooms[i]; zoom++) {
				int[] r = tileRange(rect, zoom);
				typeCount += (long) (r[2] - r[0] + 1) * (r[3] - r[1] + 1);
			}
			count += typeCount;
			size += getPackSizeEstimate(typeCount, new char[] {mapTypes[i]});
		}
		return new long[] {count, size};
	}

	public long[] getEstimatedTileCountAndSize(GeoPoint[] corners, char[] mapTypes, int[] minZooms, int[] maxZooms) {
		return countTilesAndSize(corners, mapTypes, minZooms, maxZooms);
	}

	public long[] getActualTileCountAndSize(GeoPoint[] corners, char[] mapTypes, int[] minZooms, int[] maxZooms) {
		return countTilesAndSize(corners, mapTypes, minZooms, maxZooms);
	}

	/** Estimated bytes for a tile count of the given map types (an average type when none given). */
	public long getPackSizeEstimate(long tileCount, char[] mapTypes) {
		long avg = AVG_SIZE_DEFAULT;
		if (mapTypes.length > 0) {
			long sum = 0;
			for (char t : mapTypes) {
				int idx = AVG_TYPES.indexOf(t);
				sum += idx >= 0 ? AVG_SIZES[idx] : AVG_SIZE_DEFAULT;
			}
			avg = sum / mapTypes.length;
		}
		return tileCount * avg;
	}

	/** Estimated size of the pack that getMapPack(Trip) makes; 0 for a trip without positions. */
	public long getPackSizeEstimate(Trip trip) {
		GeoPoint[] corners = getTripCorners(trip);
		if (corners == null) {
			return 0;
		}
		return countTilesAndSize(corners, TRIP_MAP_TYPES, new int[] {TRIP_MIN_ZOOM}, new int[] {TRIP_MAX_ZOOM})[1];
	}

	/** Rectangle around the trip's points and track positions, with a 10% margin; null if none. */
	private static GeoPoint[] getTripCorners(Trip trip) {
		double n = -90, s = 90, e = -180, w = 180;
		boolean any = false;
		Vector points = trip.getPoints();
		for (int i = 0; points != null && i < points.size(); i++) {
			PointOfInterest poi = (PointOfInterest) points.elementAt(i);
			n = Math.max(n, poi.getLatitude());
			s = Math.min(s, poi.getLatitude());
			e = Math.max(e, poi.getLongitude());
			w = Math.min(w, poi.getLongitude());
			any = true;
		}
		Vector tracks = trip.getTracks();
		for (int i = 0; tracks != null && i < tracks.size(); i++) {
			Vector positions = ((Track) tracks.elementAt(i)).getPositions();
			for (int j = 0; positions != null && j < positions.size(); j++) {
				GpsPosition pos = (GpsPosition) positions.elementAt(j);
				if (pos.hasPositionData()) {
					n = Math.max(n, pos.getGpsFixData().getLatitude());
					s = Math.min(s, pos.getGpsFixData().getLatitude());
					e = Math.max(e, pos.getGpsFixData().getLongitude());
					w = Math.min(w, pos.getGpsFixData().getLongitude());
					any = true;
				}
			}
		}
		if (!any) {
			return null;
		}
		double dLat = Math.max((n - s) / 10, 0.005), dLon = Math.max((e - w) / 10, 0.005);
		return new GeoPoint[] {new GeoPoint(n + dLat, w - dLon), new GeoPoint(n + dLat, e + dLon),
				new GeoPoint(s - dLat, e + dLon), new GeoPoint(s - dLat, w - dLon)};
	}

	/* ---------------- downloading ---------------- */

	/** Creates a new pack and downloads its tiles on the calling (worker) thread. */
	public void getMapPack(String name, GeoPoint[] corners, char[] mapTypes, int[] minZooms, int[] maxZooms) {
		int packId = createMapPack(name, -1, corners, mapTypes, minZooms, maxZooms);
		downloadTiles(packId, false);
	}

	/** Creates a pack around the trip ("<trip name> Maps") and downloads it. */
	public void getMapPack(Trip trip) {
		GeoPoint[] corners = getTripCorners(trip);
		if (corners != null) {
			getMapPack(trip.getName() + " Maps", corners, TRIP_MAP_TYPES, new int[] {TRIP_MIN_ZOOM},
					new int[] {TRIP_MAX_ZOOM});
		}
	}

	/**
	 * Downloads the tiles of an existing pack that are not stored yet, renaming it first when
	 * nameChanged. With update, every tile comes from the server; otherwise a tile file that
	 * another pack already stored is reused.
	 */
	public void getMapPack(int packId, String name, boolean nameChanged, boolean update) {
		if (nameChanged && name != null && name.length() > 0) {
			updateMapPack(packId, name);
		}
		downloadTiles(packId, update);
	}

	private void downloadTiles(int packId, boolean update) {
		synchronized (stateLock) {
			if (!waitForCancel(packId) || !downloading.add(packId)) {
				return;
			}
		}
		broadcast(ACTION_MAPPACK_UPDATED, packId);
		try {
			ArrayList<Object[]> todo = new ArrayList<Object[]>();
			Cursor c = db().rawQuery("SELECT _id, quadkey, type, x, y, zoom FROM tiles WHERE set_id=? AND filename IS NULL ORDER BY _id",
					args(packId));
			try {
				while (c.moveToNext()) {
					todo.add(new Object[] {c.getLong(0), c.getString(1), c.getString(2).charAt(0), c.getInt(3), c.getInt(4), c.getInt(5)});
				}
			} finally {
				c.close();
			}
			String root = packId == automaticSetId ? WelvavexTileFilesystemProvider.WELVAVEX_MAP_PATH.getPath()
					: ConfigurationManager.Maps.mapPackRoot.get();
			new File(root).mkdirs();
			int done = 0;
			for (Object[] t : todo) {
				if (isBeingCanceled(packId)) {
					break;
				}
				String quadKey = (String) t[1];
				char type = (Character) t[2];
				File file = new File(WelvavexTileFilesystemProvider.getTilePath(quadKey, root), TileSystem.GetTileName(quadKey, type));
				if (update || !file.exists()) {
					byte[] data = null;
					try {
						GetTile getTile = new GetTile(null, (Integer) t[3], (Integer) t[4], (Integer) t[5], type);
						getTile.execute(false);
						data = getTile.getTileData();
					} catch (Exception e) {
						Debug.debugWrite("MapPackManager: tile " + quadKey + type + " failed: " + e);
					}
					if (data == null || data.length == 0 || !writeTileFile(file, type, quadKey, data)) {
						continue;
					}
				}
				ContentValues v = new ContentValues();
				v.put("filename", file.getAbsolutePath());
				v.put("size", file.length());
				v.put("mime", "image/png");
				v.put("last_accessed", System.currentTimeMillis());
				db().update("tiles", v, "_id=?", args(t[0]));
				if (++done % UPDATE_EVERY == 0) {
					broadcast(ACTION_MAPPACK_UPDATED, packId);
				}
			}
		} finally {
			synchronized (stateLock) {
				downloading.remove(packId);
				canceling.remove(packId);
				stateLock.notifyAll();
			}
			broadcast(ACTION_MAPPACK_UPDATED, packId);
		}
	}

	/** Writes the tile record in the format WelvavexTileFilesystemProvider reads. */
	private static boolean writeTileFile(File file, char type, String quadKey, byte[] data) {
		try {
			com.welvavex.mobile.ui.mapping.MapTile record = new com.welvavex.mobile.ui.mapping.MapTile(type, quadKey);
			record.imgData = data;
			FileOutputStream out = new FileOutputStream(file, false);
			try {
				out.write(record.serialize(true));
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			Debug.debugWrite("MapPackManager: cannot write " + file + ": " + e);
			return false;
		}
	}

	/** Waits until a paused download of the pack has finished its current tile; false if interrupted. */
	private boolean waitForCancel(int packId) {
		synchronized (stateLock) {
			while (canceling.contains(packId)) {
				try {
					stateLock.wait(100);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return true;
		}
	}

	/** Pauses the pack's download: it stops after the tile being fetched. */
	public void cancelDownload(int packId) {
		synchronized (stateLock) {
			if (downloading.remove(packId)) {
				canceling.add(packId);
			}
		}
		broadcast(ACTION_MAPPACK_UPDATED, packId);
	}

	public boolean downloadingPack(int packId) {
		synchronized (stateLock) {
			return downloading.contains(packId);
		}
	}

	public boolean isBeingCanceled(int packId) {
		synchronized (stateLock) {
			return canceling.contains(packId);
		}
	}

	public boolean isBeingCreated(int packId) {
		synchronized (stateLock) {
			return creating.contains(packId);
		}
	}

	public boolean isMapPackCreationInProgress() {
		synchronized (stateLock) {
			return !creating.isEmpty();
		}
	}

	public boolean isMapPackDownloadInProgress() {
		synchronized (stateLock) {
			return !downloading.isEmpty();
		}
	}

	/* ---------------- purging and deleting ---------------- */

	/** Deletes the file unless a downloaded tile of another set still uses it. */
	private void deleteUnsharedFile(String filename, int packId) {
		if (queryLong("SELECT COUNT(*) FROM tiles WHERE filename=? AND set_id<>?", args(filename, packId)) == 0) {
			new File(filename).delete();
		}
	}

	private void deleteFilesOfSet(int packId) {
		Cursor c = db().rawQuery("SELECT filename FROM tiles WHERE set_id=? AND filename IS NOT NULL", args(packId));
		try {
			while (c.moveToNext()) {
				deleteUnsharedFile(c.getString(0), packId);
			}
		} finally {
			c.close();
		}
	}

	/** Removes the pack's tile files; its tiles stay listed, to download again. */
	public void deleteTileFilesFromPack(int packId, boolean sendBroadcast) {
		deleteFilesOfSet(packId);
		ContentValues v = new ContentValues();
		v.putNull("filename");
		v.put("size", 0);
		db().update("tiles", v, "set_id=?", args(packId));
		if (sendBroadcast) {
			broadcast(ACTION_MAPPACK_UPDATED, packId);
		}
	}

	/** Deletes the pack, its specs, its tiles and their files. */
	public void deleteMapPack(int packId) {
		cancelDownload(packId);
		waitForCancel(packId);
		deleteFilesOfSet(packId);
		SQLiteDatabase db = db();
		db.delete("tiles", "set_id=?", args(packId));
		db.delete("map_pack_specs", "set_id=?", args(packId));
		db.delete("map_packs", "_id=?", args(packId));
		broadcast(ACTION_MAPPACK_DELETED, packId);
	}

	/* ---------------- automatic cache ---------------- */

	/** Registers a tile file that the automatic cache saved. */
	public void insertTile(MapTile tile, File file, String mimeType, int size) {
		int zoom = Math.max(tile.getZoomLevel(), 1);
		ContentValues v = new ContentValues();
		v.put("set_id", automaticSetId);
		v.put("quadkey", TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), zoom));
		v.put("type", String.valueOf(((WelvavexMapTile) tile).getType()));
		v.put("x", tile.getX());
		v.put("y", tile.getY());
		v.put("zoom", zoom);
		v.put("filename", file.getAbsolutePath());
		v.put("size", size);
		v.put("mime", mimeType);
		v.put("last_accessed", System.currentTimeMillis());
		db().insertWithOnConflict("tiles", null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateLastAccessed(String quadKey, char type) {
		ContentValues v = new ContentValues();
		v.put("last_accessed", System.currentTimeMillis());
		db().update("tiles", v, "quadkey=? AND type=?", args(quadKey, type));
	}

	/** File path of the tile stored in the pack, or null; touch also marks it as just used. */
	public String getTilePath(String quadKey, char type, long mapPackId, boolean touch) {
		Cursor c = db().rawQuery("SELECT filename FROM tiles WHERE set_id=? AND quadkey=? AND type=? AND filename IS NOT NULL",
				args(mapPackId, quadKey, type));
		try {
			if (!c.moveToFirst()) {
				return null;
			}
			if (touch) {
				updateLastAccessed(quadKey, type);
			}
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	/** Automatic cache tiles, least recently used first: size, type, filename, quadkey, set_id. */
	public Cursor getTilesCursorForCleanup() {
		return db().rawQuery("SELECT size, type, filename, quadkey, set_id FROM tiles WHERE set_id=? AND filename IS NOT NULL"
				+ " ORDER BY last_accessed, _id", args(automaticSetId));
	}

	public void deleteTile(String quadKey, String type, int packId) {
		db().delete("tiles", "quadkey=? AND type=? AND set_id=?", args(quadKey, type, packId));
	}

	/** Number of tiles in the automatic cache. */
	public long getNumberOfFiles() {
		return queryLong("SELECT COUNT(*) FROM tiles WHERE set_id=? AND filename IS NOT NULL", args(automaticSetId));
	}

	/** Bytes used by the automatic cache. */
	public long getUsedSpace() {
		return queryLong("SELECT SUM(size) FROM tiles WHERE set_id=? AND filename IS NOT NULL", args(automaticSetId));
	}

	/** Bytes used by the map packs' tile files (each shared file once). */
	public long getUsedSpaceForOtherTileSets() {
		return queryLong("SELECT SUM(size) FROM (SELECT filename, MAX(size) AS size FROM tiles"
				+ " WHERE set_id<>? AND filename IS NOT NULL GROUP BY filename)", args(automaticSetId));
	}

	/** Bytes by map type char of the stored tiles of the set. */
	public Hashtable<Character, Long> getSizesOfAllAutomaticTiles(int packId) {
		Hashtable<Character, Long> sizes = new Hashtable<Character, Long>();
		Cursor c = db().rawQuery("SELECT type, SUM(size) FROM tiles WHERE set_id=? AND filename IS NOT NULL GROUP BY type",
				args(packId));
		try {
			while (c.moveToNext()) {
				sizes.put(c.getString(0).charAt(0), c.getLong(1));
			}
		} finally {
			c.close();
		}
		return sizes;
	}

	/** Deletes every automatic cache tile and file. */
	public void clearAutomaticCache() {
		deleteFilesOfSet(automaticSetId);
		db().delete("tiles", "set_id=?", args(automaticSetId));
		deleteDirContents(WelvavexTileFilesystemProvider.WELVAVEX_MAP_PATH);
		sendUpdatedBroadcast();
	}

	private static void deleteDirContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirContents(f);
				}
				f.delete();
			}
		}
	}
}
