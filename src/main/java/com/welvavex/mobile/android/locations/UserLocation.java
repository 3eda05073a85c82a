/*
 * Holds the id and name of one saved location, built by UserLocationManager from a table row.
 */
package com.welvavex.mobile.android.locations;

/**
 * A saved home location.
 */
public class UserLocation {
	private final long id;
	private final String name;

	public UserLocation(long id, String name, double latitude, double longitude, String address) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
