/*
 * Keeps each user's product purchases in a local SQLite table and answers isPurchased from it,
 * counting a row only while its expiration is -1 or still in the future. Rows arrive in two ways:
 * registerPurchase saves a store transaction with no expiration and then reports it to the server,
 * and syncPurchases replaces all of the user's rows with the server's list inside one transaction.
 * Both paths insert through insertPurchase, which first deletes the same user and product, so each
 * pair keeps at most one row. getExpiration reads the current user's row and returns 0 when there
 * is none and Long.MAX_VALUE for -1.
 */
package com.welvavex.mobile.android.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.GetPurchases;
import com.welvavex.outdoors.gpsapp.restapi.RegisterPurchase;

import java.util.Vector;

/**
 * Purchases kept in SQLite, one row per user and product; expiration in epoch ms, -1 for none.
 */
public class SQLitePurchaseManager extends PurchaseManager {
	private static final String DATABASE_NAME = "purchases.db";
	private static final String TABLE = "purchases";

	public interface OnRegisterListener {
		void registrationSuccessful();

		void registrationFailed(String errorMessage);
	}

	private final SQLiteOpenHelper helper;

	public SQLitePurchaseManager(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The table has no unique constraint on (user_id, product_id), so keeping one row
				// per pair depends entirely on the delete in insertPurchase.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, user_id INTEGER, product_id INTEGER, purchase_time INTEGER, expiration INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** Stores a purchase of productId for userId locally, replacing an earlier one. */
	public void savePurchase(long userId, long purchaseTime, long expiration, int productId) {
		// The transaction makes the delete and the insert in insertPurchase commit together; if
		// anything throws, setTransactionSuccessful is skipped and endTransaction rolls back,
		// keeping the earlier row.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			insertPurchase(db, userId, purchaseTime, expiration, productId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void insertPurchase(SQLiteDatabase db, long userId, long purchaseTime, long expiration, int productId) {
		// Deleting first makes a repeat purchase a replacement: saving product 1002 twice for user
		// 7 leaves one row holding the second call's values.
		db.delete(TABLE, "user_id = ? AND product_id = ?", new String[] { Long.toString(userId), Integer.toString(productId) });
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("product_id", productId);
		values.put("purchase_time", purchaseTime);
		values.put("expiration", expiration);
		db.insert(TABLE, null, values);
	}

	/** True if userId holds an unexpired purchase of productId. */
	@Override
	public boolean isPurchased(int productId, long userId) {
		// A row counts when expiration is -1 or later than now: with expiration 1000 and a current
		// time of 2000, the count is 0 and the purchase is treated as absent.
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE + " WHERE user_id = ? AND product_id = ? AND (expiration = -1 OR expiration > ?)",
				new String[] { Long.toString(userId), Integer.toString(productId), Long.toString(System.currentTimeMillis()) });
		try {
			// COUNT(*) always yields one row, so the result depends only on whether that count is
			// above zero.
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/** Expiration (epoch ms) of the current user's purchase of productId: 0 if none, Long.MAX_VALUE if it never expires. */
	public long getExpiration(long productId) {
		// The user comes from ConfigurationManager rather than from a parameter, so this only
		// reports on the logged-in user.
		Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT expiration FROM " + TABLE + " WHERE user_id = ? AND product_id = ?",
				new String[] { Long.toString(ConfigurationManager.userId.get()), Long.toString(productId) });
		try {
			if (!cursor.moveToFirst()) {
				return 0L;
			}
			long expiration = cursor.getLong(0);
			// Mapping -1 to Long.MAX_VALUE lets callers compare the result directly with a time,
			// because a purchase that never expires then lies after any moment.
			return expiration == -1L ? Long.MAX_VALUE : expiration;
		} finally {
			cursor.close();
		}
	}

	/** Stores a purchase the store verified and registers it on the server. */
	public void registerPurchase(long userId, VerifiedTransaction transaction, String jsonData, String signature, OnRegisterListener listener) {
		// The local row is written before the server call, so isPurchased is already true even if
		// registration on the server later fails; it is keyed by welvavexSKU, not by the store's
		// sku.
		savePurchase(userId, transaction.purchaseTime, -1L, transaction.welvavexSKU);
		registerPurchaseOnServer(userId, transaction.welvavexSKU, jsonData, signature, listener, -1L);
	}

	/** Registers a purchase on the server; the listener hears the result, off the UI thread. */
	public void registerPurchaseOnServer(long userId, int productId, String jsonData, String signature, final OnRegisterListener listener, long expiration) {
		RegisterPurchase registerPurchase = new RegisterPurchase(userId, productId, jsonData, signature, expiration);
		registerPurchase.setListener(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				listener.registrationSuccessful();
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				// The listener receives only the exception's message, which can be null.
				listener.registrationFailed(e.getMessage());
			}
		});
		registerPurchase.execute(true);
	}

	/** Replaces the stored purchases of userId with the server's; the listener hears the result, off the UI thread. */
	public void syncPurchases(final long userId, final SuccessFailListener listener) {
		GetPurchases getPurchases = new GetPurchases(userId);
		getPurchases.setListener(new RestAPISuccessFailureListener() {
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				// Each entry is read as {product id, expiration in seconds or -1}.
				Vector<int[]> purchases = ((GetPurchases)successfulMethod).getPurchases();
				SQLiteDatabase db = helper.getWritableDatabase();
				db.beginTransaction();
				try {
					// Clearing every row of the user first drops products the server no longer
					// lists; because this runs inside the transaction, a failure leaves the old
					// rows in place.
					db.delete(TABLE, "user_id = ?", new String[] { Long.toString(userId) });
					for (int[] purchase : purchases) {
						// The server gives no purchase time, so 0 is stored. Seconds become
						// milliseconds through a long multiply (1700000000 gives 1700000000000,
						// which would overflow as an int), and -1 stays -1.
						insertPurchase(db, userId, 0L, purchase[1] == -1 ? -1L : purchase[1] * 1000L, purchase[0]);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				// The listener is told only after the commit, and it receives the server's list
				// unchanged.
				listener.success(purchases);
			}

			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod failedMethod, Exception e) {
				listener.failure(e, e.getMessage());
			}
		});
		getPurchases.execute(true);
	}
}
