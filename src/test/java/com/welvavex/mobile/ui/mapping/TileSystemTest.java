/*
 * Checks TileSystem's quadkey, pixel and tile conversions, and that a map type char survives the
 * round trip through its string form.
 */
package com.welvavex.mobile.ui.mapping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.welvavex.mobile.ui.Pixel;

import org.junit.Test;

public class TileSystemTest {

	@Test
	public void quadKeysPixelsAndTiles() {
		// Each digit adds 1 for x's bit and 2 for y's bit, from the highest bit down: 0+2, 1+0,
		// 1+2.
		assertEquals("213", TileSystem.TileXYToQuadKey(3, 5, 3));
		Pixel center = TileSystem.LatLongToPixelXY(0, 0, 1);
		// The centre pixel sits on the shared corner of the four level-1 tiles and rounds down
		// onto tile (1, 1).
		assertArrayEquals(new int[] { 1, 1 }, TileSystem.PixelXYToTileXY(center.x, center.y));
		// latitudes beyond the projection's limit are clipped to the map's edge
		Pixel north = TileSystem.LatLongToPixelXY(89, 0, 2);
		assertEquals(0, north.y);
		assertEquals('t', TileSystem.getMapTypeChar(TileSystem.getMapTypeString('t')));
	}
}
