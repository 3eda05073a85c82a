package com.welvavex.mobile.android.locations;

/**
 * A saved home location.
 */
public class UserLocation {
	private final long id;
	private final String name;
	private final double latitude;
	private final double longitude;
	/** Street address; null when not known. */
	private final String address;

	public UserLocation(long id, String name, double latitude, double longitude, String address) {
		this.id = id;
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
		this.address = address;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
