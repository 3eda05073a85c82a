/*
 * Describes one map type's tiles to osmdroid. It names each tile file by quadkey and map type
 * through TileSystem, decodes tile files or streams into drawables, and fixes the zoom range and
 * tile size. The map type character also serves as the source's ordinal, and
 * TileSystem.getMapTypeString supplies its name.
 */
package com.welvavex.mobile.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.ui.mapping.TileSystem;

import java.io.InputStream;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

/**
 * Tile source of one map type ('s', 'a', 'h', 't', 'r', 'p'): 256-pixel quadkey tiles, zoom 1 to 20.
 */
public class WelvavexMapTileSource implements ITileSource {

	private final char mapType;

	public WelvavexMapTileSource(char mapType) {
		this.mapType = mapType;
	}

	public char getMapType() {
		return mapType;
	}

	@Override
	public int ordinal() {
		// The char widens to its code point, so each map type character gives its own ordinal.
		return mapType;
	}

	@Override
	public String name() {
		return TileSystem.getMapTypeString(mapType);
	}

	@Override
	public String localizedName(ResourceProxy proxy) {
		return name();
	}

	@Override
	public String getTileRelativeFilenameString(MapTile tile) {
		// Zoom 0 is raised to 1 before the quadkey is built, in line with the minimum zoom of 1
		// below.
		return TileSystem.GetTileName(TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), Math.max(tile.getZoomLevel(), 1)), mapType);
	}

	@Override
	public Drawable getDrawable(String aFilePath) {
		return toDrawable(BitmapFactory.decodeFile(aFilePath));
	}

	@Override
	public Drawable getDrawable(InputStream aTileInputStream) {
		return toDrawable(BitmapFactory.decodeStream(aTileInputStream));
	}

	private Drawable toDrawable(Bitmap bitmap) {
		// A file or stream that doesn't decode gives null rather than an empty drawable.
		return bitmap != null ? new BitmapDrawable(bitmap) : null;
	}

	@Override
	public int getMinimumZoomLevel() {
		return 1;
	}

	@Override
	public int getMaximumZoomLevel() {
		return 20;
	}

	@Override
	public int getTileSizePixels() {
		return 256;
	}
}
