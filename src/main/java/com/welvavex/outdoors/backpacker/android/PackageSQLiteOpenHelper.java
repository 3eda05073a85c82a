/*
 * Creates the local SQLite schema for purchasable packages: one table of promo boxes holding an
 * image, product id and url per box, and one of package details such as name, SKU, type, trip
 * count, price and three tags. Both tables are built only when the database file is first created,
 * and onUpgrade makes no schema changes.
 */
package com.welvavex.outdoors.backpacker.android;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PackageSQLiteOpenHelper extends SQLiteOpenHelper{
	
	/**
	 * Name, factory and version go straight to SQLiteOpenHelper; a higher version than the stored
	 * one is what triggers onUpgrade.
	 */
	public PackageSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createBoxesTable(db);
		createPackageTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    /**
     * product_id appears in both tables, so a box row can be matched to its package row.
     */
    private void createBoxesTable(SQLiteDatabase db){
        db.execSQL( "CREATE TABLE PRODUCT_DB_BOXES_TABLE (" +
        		"_id INTEGER PRIMARY KEY, " +
        		" INTEGER, " +
        		"box_id INTEGER, " +
        		"image BLOB, " +
        		"product_id INTEGER, " +
        		"url VARCHAR " +
        		");");    	
    }
    
    private void createPackageTable(SQLiteDatabase db){
    	// SQLite has no MONEY type; by its type affinity rules usd_price gets NUMERIC affinity,
    	// and the VARCHAR columns get TEXT affinity.
    	db.execSQL( "CREATE TABLE PRODUCT_DB_PACKAGE_TABLE (" +
				"_id INTEGER PRIMARY KEY, " +
				" INTEGER, " +
				"product_id INTEGER, " +
				"name VARCHAR, " +
				"description VARCHAR, " +
				"sku VARCHAR, " +
				"product_type VARCHAR, " +
				"trip_count INTEGER, " +
				"media_object_id INTEGER, " +
				"usd_price MONEY, " +
				"tag1 VARCHAR, " +
				"tag2 VARCHAR, " +
				"tag3 VARCHAR " +
				");");  	    	
    }
}
