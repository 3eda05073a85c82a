package com.welvavex.mobile.ui.mapping;

import com.welvavex.mobile.ui.Pixel;

/**
 * Tile maths of the quadkey tile system: 256-pixel tiles, level of detail 1 and up, a map of
 * 256 * 2^level pixels each side in the Mercator projection.
 */
public class TileSystem {

	private static final double MIN_LATITUDE = -85.05112878;
	private static final double MAX_LATITUDE = 85.05112878;
	private static final double MIN_LONGITUDE = -180;
	private static final double MAX_LONGITUDE = 180;
	private static final int TILE_SIZE = 256;

	private static final char[] MAP_TYPE_CHARS = { 's', 'a', 'h', 't', 'r', 'p' };
	private static final String[] MAP_TYPE_STRINGS = { "street", "aerial", "hybrid", "topo", "terrain", "publicland" };

	private static double clip(double n, double minValue, double maxValue) {
		return Math.min(Math.max(n, minValue), maxValue);
	}

	private static long mapSize(int levelOfDetail) {
		return (long) TILE_SIZE << levelOfDetail;
	}

	/**
	 * Latitude/longitude in degrees to the global pixel X/Y at the level of detail.
	 */
	public static Pixel LatLongToPixelXY(double latitude, double longitude, int levelOfDetail) {
		latitude = clip(latitude, MIN_LATITUDE, MAX_LATITUDE);
		longitude = clip(longitude, MIN_LONGITUDE, MAX_LONGITUDE);

		double x = (longitude + 180) / 360;
		double sinLatitude = Math.sin(latitude * Math.PI / 180);
		double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

		long size = mapSize(levelOfDetail);
		int pixelX = (int) clip(x * size + 0.5, 0, size - 1);
		int pixelY = (int) clip(y * size + 0.5, 0, size - 1);
		return new Pixel(pixelX, pixelY);
	}

	/**
	 * Global pixel X/Y to [tileX, tileY].
	 */
	public static int[] PixelXYToTileXY(int pixelX, int pixelY) {
		return new int[] { pixelX / TILE_SIZE, pixelY / TILE_SIZE };
	}

	/**
	 * Quadkey of the tile: one digit (0-3) per level, most significant level first.
	 */
	public static String TileXYToQuadKey(int tileX, int tileY, int levelOfDetail) {
		StringBuilder quadKey = new StringBuilder();
		for (int i = levelOfDetail; i > 0; i--) {
			char digit = '0';
			int mask = 1 << (i - 1);
			if ((tileX & mask) != 0) {
				digit++;
			}
			if ((tileY & mask) != 0) {
				digit += 2;
			}
			quadKey.append(digit);
		}
		return quadKey.toString();
	}

	/**
	 * File name of a tile: map type char, quadkey and the ".tile" extension.
	 */
	public static String GetTileName(String quadKey, char mapType) {
		return mapType + quadKey + ".tile";
	}

	public static String getMapTypeString(char mapType) {
		for (int i = 0; i < MAP_TYPE_CHARS.length; i++) {
			if (MAP_TYPE_CHARS[i] == mapType) {
				return MAP_TYPE_STRINGS[i];
			}
		}
		return String.valueOf(mapType);
	}

	/**
	 * Inverse of getMapTypeString.
	 */
	public static char getMapTypeChar(String mapType) {
		for (int i = 0; i < MAP_TYPE_STRINGS.length; i++) {
			if (MAP_TYPE_STRINGS[i].equals(mapType)) {
				return MAP_TYPE_CHARS[i];
			}
		}
		return mapType.charAt(0);
	}
}
