package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.util.ObjectOutputStream;

import java.io.IOException;

/**
 * A map tile image with its map type and quadkey, as saved in the tile cache.
 */
public class MapTile {

	public char mapType;
	public String quadKey;
	public byte[] imgData;

	public MapTile() {
	}

	public MapTile(char mapType, String quadKey) {
		this.mapType = mapType;
		this.quadKey = quadKey;
	}

	/**
	 * Fields in order: map type (as its type string), quadkey, image (length and bytes). With
	 * withType the type id Serialization.TYPE_MAP_TILE comes first.
	 */
	public byte[] serialize(boolean withType) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream();
		if (withType) {
			Serialization.writeType(out, Serialization.TYPE_MAP_TILE);
		}
		out.startWritingObject();
		out.writeUTFField(TileSystem.getMapTypeString(mapType));
		out.writeUTFField(quadKey);
		out.writeFieldPresent(imgData != null);
		if (imgData != null) {
			out.writeInt(imgData.length);
			out.write(imgData);
		}
		out.doneWritingObject();
		return out.toByteArray();
	}
}
