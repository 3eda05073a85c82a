/*
 * Tiles overlay that applies one alpha value to each tile just before osmdroid draws it, so a
 * layer can be blended over another.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * A tile layer drawn with an alpha (0-255) over the layers below it.
 */
public class WelvavexTilesOverlay extends TilesOverlay {

	private int alpha = 255;

	public WelvavexTilesOverlay(MapTileProviderBase aTileProvider, Context aContext) {
		super(aTileProvider, aContext);
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}

	@Override
	protected void onTileReadyToDraw(Canvas c, Drawable currentMapTile, Rect tileRect) {
		// mutate() keeps the alpha on this drawable instead of on state it may share with other
		// drawables of the same image.
		currentMapTile.mutate().setAlpha(alpha);
		super.onTileReadyToDraw(c, currentMapTile, tileRect);
	}
}
