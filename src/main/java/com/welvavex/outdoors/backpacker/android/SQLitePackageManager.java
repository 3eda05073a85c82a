package com.welvavex.outdoors.backpacker.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welvavex.outdoors.gpsapp.dao.InAppTripProduct;

import java.util.Vector;

/**
 * Manages the storage of the required packages data
 * 
 * 
 */
public class SQLitePackageManager {
	// constants for the SQLite table names
	public static final String PACKAGE_DB = "PRODUCT_DB";
	/**
	 * Featured trips and featured trip packs share this table and are told apart only by the
	 * product type column, so each save method clears only its own two types.
	 */
	public static final String PACKAGE_DB_PACKAGE_TABLE = "PRODUCT_DB_PACKAGE_TABLE";
	public static final String PACKAGE_DB_BOXES_TABLE = "PRODUCT_DB_BOXES_TABLE";
	
	// constants for the SQLite table columns
	public static final String ID = "_id";
		
	/**
	 * In the boxes table this column links a box to a product. It is read back as a string there
	 * but stored as an integer, and read as an integer for products.
	 */
	public static final String PRODUCT_ID = "product_id";
	public static final String NAME = "name";
	public static final String DESC = "description";
	public static final String SKU = "sku";
	public static final String TYPE = "product_type";
	public static final String TRIP_COUNT = "trip_count";
	public static final String MEDIA_ID = "media_object_id";
	public static final String PRICE = "usd_price";
	public static final String TAG1 = "tag1";
	public static final String TAG2 = "tag2";
	public static final String TAG3 = "tag3";	
	
	public static final String BOX_ID = "box_id";
	public static final String IMAGE = "image";	
	public static final String URL = "url";	
			
	/**
	 * Must ALWAYS be incremented if there is a change to the database structure.
	 */
	public static final int PACKAGE_DB_VERSION = 1;
	
	/**
	 * An instance of a SQLiteDatabase which is then used for making database calls
	 */
	private SQLiteDatabase db;	
		
	/**
	 * Constructor which causes the database to be opened
	 * @param context 
	 */
	public SQLitePackageManager (Context context){
		openDataBase(context);
	}
	
	/**
	 * Sets up the SQLite object for reading and writing to the database
	 * @param context
	 */
	private final void openDataBase(Context context){
		db = new PackageSQLiteOpenHelper(context, SQLitePackageManager.PACKAGE_DB, null, SQLitePackageManager.PACKAGE_DB_VERSION).getWritableDatabase();
	}	
	
	/**
	 * Closes the database connection
	 */
	public final void close(){
		// Once closed, the instance can't be reused: every other method uses db without a null
		// check.
		if (db != null){
			db.close();
			db = null;
		}
	}
		
	/**
	 * Returns the currently saved box image info
	 */
	public final Vector<PackageBox> getBoxesInfo() {
		Vector<PackageBox> items = new Vector<PackageBox>();		
		
		// Sorted by _id so repeated reads return rows in the same order.
		Cursor cursor = db.query(PACKAGE_DB_BOXES_TABLE, null, null, null, null, null, ID);		
		while (cursor.moveToNext()) {	
			PackageBox box = new PackageBox();
			box.setId(cursor.getString(cursor.getColumnIndex(BOX_ID)));
			box.setPackageId(cursor.getString(cursor.getColumnIndex(PRODUCT_ID)));
			box.setImageData(cursor.getBlob(cursor.getColumnIndex(IMAGE)));
			box.setUrl(cursor.getString(cursor.getColumnIndex(URL)));
			items.add(box);
		}
		cursor.close();
		return items;
	}
	
	
	/**
	 * Each array must hold exactly two values, matching the two "?" placeholders in the queries
	 * and deletes that bind it.
	 */
	private static final String[] FEATURED_TRIPS = { "PremiumTrip", "BackpackerMagazinePremiumTrip" };
	private static final String[] FEATURED_PACKS = { "BackpackerMagazineTripPack", "BackpackerMagazineFeaturedTripPack" };
	
	/**
	 * Returns the currently saved featured trips info
	 */
	public final Vector<InAppTripProduct> getFeaturedTripsInfo() {	
		Cursor cursor = db.query(PACKAGE_DB_PACKAGE_TABLE, null, TYPE +"=? OR "+TYPE+"=?", FEATURED_TRIPS, null, null, ID);		
		Vector<InAppTripProduct> items =  populateProductInfo(cursor);
		cursor.close();
		return items;
	}
	
	/**
	 * Returns the currently saved featured trip packages info
	 */
	public final Vector<InAppTripProduct> getFeaturedPackagesInfo() {	
		Cursor cursor = db.query(PACKAGE_DB_PACKAGE_TABLE, null, TYPE +"=? OR "+TYPE+"=?", FEATURED_PACKS, null, null, ID);		
		Vector<InAppTripProduct> items =  populateProductInfo(cursor);
		cursor.close();
		return items;
	}
	
	/**
	 * Reads all remaining rows of the cursor into products
	 * @param cursor
	 * @return the products read from the cursor
	 */
	private Vector<InAppTripProduct> populateProductInfo(Cursor cursor) {
		Vector<InAppTripProduct> items = new Vector<InAppTripProduct>();	
		while (cursor.moveToNext()) {			
			InAppTripProduct pack = new InAppTripProduct();
			pack.setProductId(cursor.getInt(cursor.getColumnIndex(PRODUCT_ID)));
			pack.setName(cursor.getString(cursor.getColumnIndex(NAME)));
			pack.setDescription(cursor.getString(cursor.getColumnIndex(DESC)));				
			pack.setProductType(cursor.getString(cursor.getColumnIndex(TYPE)));
			pack.setProductSku(cursor.getString(cursor.getColumnIndex(SKU)));
			pack.setTripCount(cursor.getInt(cursor.getColumnIndex(TRIP_COUNT)));
			pack.setMediaObjectId(cursor.getInt(cursor.getColumnIndex(MEDIA_ID)));			
			pack.setUsdPrice(cursor.getDouble(cursor.getColumnIndex(PRICE)));
			pack.setTag1(cursor.getString(cursor.getColumnIndex(TAG1)));
			pack.setTag2(cursor.getString(cursor.getColumnIndex(TAG2)));
			pack.setTag3(cursor.getString(cursor.getColumnIndex(TAG3)));
			items.add(pack);	
		}
		return items;
	}
	
	
	/**
	 * Stores the given boxes into the database, overwriting any currently saved data
	 * @param boxes
	 */
	public void saveBoxesInfo(Vector<PackageBox> boxes) {
		
		// The delete and inserts share one transaction. If anything throws before
		// setTransactionSuccessful, endTransaction rolls everything back and the previous boxes
		// are kept.
		db.beginTransaction();
		try{
			// An empty vector leaves the table empty.
			db.delete(PACKAGE_DB_BOXES_TABLE, null, null); // delete any previous boxes info
			for (PackageBox box : boxes) {
				ContentValues values = new ContentValues();		
				values.put(BOX_ID, box.getId());
				values.put(IMAGE, box.getImageData());
				// A box without a pack (one that opens its url) is stored with package id -1.
				values.put(PRODUCT_ID, Integer.valueOf(box.getPackageId()));
				values.put(URL, box.getUrl());
				// insert reports failure by returning -1 rather than throwing, so a rejected row
				// is skipped and the rest still commit.
				db.insert(PACKAGE_DB_BOXES_TABLE, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
		
	}
	/**
	 * Stores the given trips into the database, overwriting any currently saved data
	 * @param packages
	 */
	public void saveFeaturedTripsInfo(Vector<InAppTripProduct> packages) 
	{
		db.beginTransaction();
		try{
			// Only rows whose type is one of FEATURED_TRIPS are replaced or read back. A product
			// of another type saved here is neither returned nor deleted by the next save.
			db.delete(PACKAGE_DB_PACKAGE_TABLE, TYPE +"=? OR "+TYPE+"=?", FEATURED_TRIPS); // delete any previous featured trips
			for (InAppTripProduct pack : packages) {
				ContentValues values = new ContentValues();
				
				values.put(PRODUCT_ID, pack.getProductId());
				values.put(NAME, pack.getName());
				values.put(DESC, pack.getDescription());
				values.put(SKU, pack.getProductSku());
				values.put(TYPE, pack.getProductType());
				values.put(TRIP_COUNT, pack.getTripCount());
				values.put(MEDIA_ID, pack.getMediaObjectId());
				values.put(PRICE, pack.getUsdPrice());
				values.put(TAG1, pack.getTag1());
				values.put(TAG2, pack.getTag2());
				values.put(TAG3, pack.getTag3());
				
				db.insert(PACKAGE_DB_PACKAGE_TABLE, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
	}
	
	/**
	 * Stores the given packages into the database, overwriting any currently saved data
	 * @param packages
	 */
	public void saveFeaturedPackagesInfo(Vector<InAppTripProduct> packages) 
	{
		db.beginTransaction();
		try{
			// Same rule as the trips save, but keyed on FEATURED_PACKS, so saving packs leaves
			// featured trips untouched.
			db.delete(PACKAGE_DB_PACKAGE_TABLE, TYPE +"=? OR "+TYPE+"=?", FEATURED_PACKS); // delete any previous trip packages
			for (InAppTripProduct pack : packages) {
				ContentValues values = new ContentValues();
				
				values.put(PRODUCT_ID, pack.getProductId());
				values.put(NAME, pack.getName());
				values.put(DESC, pack.getDescription());
				values.put(SKU, pack.getProductSku());
				values.put(TYPE, pack.getProductType());
				values.put(TRIP_COUNT, pack.getTripCount());
				values.put(MEDIA_ID, pack.getMediaObjectId());
				values.put(PRICE, pack.getUsdPrice());
				values.put(TAG1, pack.getTag1());
				values.put(TAG2, pack.getTag2());
				values.put(TAG3, pack.getTag3());
				
				db.insert(PACKAGE_DB_PACKAGE_TABLE, null, values);
			}
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
	}
}
