package com.welvavex.mobile.android.map;

import org.osmdroid.tileprovider.MapTile;

/**
 * A map tile of one map type. Tiles are cache keys, so the type takes part in equality.
 */
public class WelvavexMapTile extends MapTile {

	private final char type;

	public WelvavexMapTile(MapTile tile, char mapType) {
		super(tile.getZoomLevel(), tile.getX(), tile.getY());
		this.type = mapType;
	}

	public char getType() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WelvavexMapTile && ((WelvavexMapTile) obj).type == type && super.equals(obj);
	}

	@Override
	public int hashCode() {
		return super.hashCode() * 31 + type;
	}

	@Override
	public String toString() {
		return type + "/" + super.toString();
	}
}
