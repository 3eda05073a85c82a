/*
 * Holds the catalog fields of one purchasable trip product as a plain bean, filled through setters
 * and read back through getters, with no serialization of its own. Two derived checks read the
 * stored values: isFree tests the price and isBackpacker tests the product type string.
 */
package com.welvavex.outdoors.gpsapp.dao;

/**
 * A trip or trip pack sold in the app.
 */
public class InAppTripProduct {

	/**
	 * Starts at -1 and keeps that value until setProductId is called.
	 */
	private int productId = -1;
	private String name;
	private String description;
	private String productSku;
	/** The kind of product; one of Backpacker's own contains "backpacker". */
	private String productType;
	private int tripCount;
	/** -1 when the product has no image. */
	private int mediaObjectId = -1;
	private double usdPrice;
	private String tag1;
	private String tag2;
	private String tag3;

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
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

	public String getProductSku() {
		return productSku;
	}

	public void setProductSku(String productSku) {
		this.productSku = productSku;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public int getTripCount() {
		return tripCount;
	}

	public void setTripCount(int tripCount) {
		this.tripCount = tripCount;
	}

	public int getMediaObjectId() {
		return mediaObjectId;
	}

	public void setMediaObjectId(int mediaObjectId) {
		this.mediaObjectId = mediaObjectId;
	}

	public double getUsdPrice() {
		return usdPrice;
	}

	public void setUsdPrice(double usdPrice) {
		this.usdPrice = usdPrice;
	}

	public String getTag1() {
		return tag1;
	}

	public void setTag1(String tag1) {
		this.tag1 = tag1;
	}

	public String getTag2() {
		return tag2;
	}

	public void setTag2(String tag2) {
		this.tag2 = tag2;
	}

	public String getTag3() {
		return tag3;
	}

	public void setTag3(String tag3) {
		this.tag3 = tag3;
	}

	public boolean isFree() {
		// Any price at or below zero counts as free, so 0.0 and a negative price both give true,
		// while 0.99 gives false.
		return usdPrice <= 0;
	}

	public boolean isBackpacker() {
		// The type is lower-cased before the substring search, so "Backpacker Pack" and
		// "BACKPACKER" both match, and a null type gives false instead of throwing.
		return productType != null && productType.toLowerCase().indexOf("backpacker") != -1;
	}
}
