/*
 * Stores named locations with coordinates in a SQLite table and records which one is preferred as
 * a long id in the default SharedPreferences. onCreate seeds a row with _id 0 for the current
 * location, which getLocationsCursor lists first. Only the id is kept as the preference.
 * getPreferredLocation looks it up again each time and returns null when the key is missing or the
 * row is gone, because deleteLocation leaves the preference as it is.
 */
package com.welvavex.mobile.android.locations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

/**
 * Home locations kept in SQLite; row 0 stands for the current location. The preferred location's
 * id is kept in the default SharedPreferences.
 */
public class UserLocationManager {
	private static final String DATABASE_NAME = "locations.db";
	private static final String TABLE = "locations";
	private static final String PREF_PREFERRED_LOCATION = "preferred_location_id";

	private final SQLiteOpenHelper helper;
	private final SharedPreferences preferences;

	public UserLocationManager(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL, longitude REAL)");
				ContentValues current = new ContentValues();
				// The explicit _id 0 sorts this row before added locations, which receive ids from
				// 1 upward.
				current.put("_id", 0L);
				current.put("name", "<Current Location>");
				current.put("latitude", 0.0);
				current.put("longitude", 0.0);
				db.insert(TABLE, null, current);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Columns _id and name of every location, the current location (id 0) first. */
	public Cursor getLocationsCursor() {
		// The caller owns the returned cursor and must close it; the _id column name is the one
		// Android's CursorAdapter requires.
		return helper.getReadableDatabase().rawQuery("SELECT _id, name FROM " + TABLE + " ORDER BY _id", null);
	}

	/** Saves a location and returns its id. */
	public long addLocation(String name, double latitude, double longitude) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("latitude", latitude);
		values.put("longitude", longitude);
		// Because _id is INTEGER PRIMARY KEY without AUTOINCREMENT, a new id is the highest
		// existing one plus 1. After deleting the top id, the next location reuses it, and a
		// preference still holding that id then resolves to the new location.
		return helper.getWritableDatabase().insert(TABLE, null, values);
	}

	public void deleteLocation(long id) {
		// The preference is not touched here; if it pointed to this id, getPreferredLocation
		// returns null afterwards.
		helper.getWritableDatabase().delete(TABLE, "_id = ?", new String[] { Long.toString(id) });
	}

	public void setPreferredLocation(long id) {
		preferences.edit().putLong(PREF_PREFERRED_LOCATION, id).commit();
	}

	/** The preferred location, or null when none is stored (or it was deleted). */
	public UserLocation getPreferredLocation() {
		// The check is needed because getLong's default of 0 would otherwise resolve to the
		// current-location row.
		if (!preferences.contains(PREF_PREFERRED_LOCATION)) {
			return null;
		}
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT _id, name, latitude, longitude FROM " + TABLE + " WHERE _id = ?",
				new String[] { Long.toString(preferences.getLong(PREF_PREFERRED_LOCATION, 0L)) });
		try {
			if (!cursor.moveToFirst()) {
				return null;
			}
			return new UserLocation(cursor.getLong(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), null);
		} finally {
			cursor.close();
		}
	}
}
