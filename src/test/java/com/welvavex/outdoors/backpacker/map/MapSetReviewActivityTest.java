/*
 * Builds a map pack over a small square, downloads its tiles from a StubServer and opens the
 * review screen for it. It checks that the map shows the pack's bounds, is centred on them, and
 * uses the pack's mid zoom and map type. It also checks that the fourth button is hidden and that
 * a zoom 12 tile is served from the pack with a colour filter applied.
 */
package com.welvavex.outdoors.backpacker.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapTileSource;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.stubs.server.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapSetReviewActivityTest {

	@Test
	public void mapShowsThePacksBoundsCentreMidZoomTypeAndTiles() {
		// External storage is marked as mounted before any pack is created or downloaded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MapPackManager packs = ((OutdoorsApplication) RuntimeEnvironment.getApplication()).getMapPackManager();
		// The corners lie 0.02 degrees on each side of 45.0, -110.0, which is the centre asserted
		// below.
		GeoPoint[] corners = { new GeoPoint(45.02, -110.02), new GeoPoint(45.02, -109.98), new GeoPoint(44.98, -109.98), new GeoPoint(44.98, -110.02) };
		// One map type, 't', with zoom range 11 to 13. createMapPack returns the id used by every
		// later call.
		int packId = packs.createMapPack("Ridge", -1, corners, new char[] { 't' }, new int[] { 11 }, new int[] { 13 });
		StubServer server = StubServer.start();
		try {
			// The server runs only for this download and is stopped in finally even if the
			// download throws.
			packs.getMapPack(packId, "Ridge", false, false);
		} finally {
			server.stop();
		}
		// The pack id is passed as a long extra, although createMapPack returns an int.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapSetReviewActivity.class).putExtra(MapSetReviewActivity.PACK_ID, (long) packId);
		MapSetReviewActivity activity = Robolectric.buildActivity(MapSetReviewActivity.class, intent).setup().get();
		WelvavexMapView map = (WelvavexMapView) activity.findViewById(R.id.mapview);

		assertEquals(View.GONE, activity.findViewById(R.id.button4).getVisibility());
		MapOverlayClipRect bounds = null;
		// Keeps the last clip rectangle found. If there is none, bounds stays null and the next
		// line throws.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof MapOverlayClipRect) {
				bounds = (MapOverlayClipRect) overlay;
			}
		}
		assertEquals(4, bounds.getCornerPoints().length);
		IGeoPoint center = map.getMapCenter();
		assertEquals(45.0, center.getLatitudeE6() / 1E6, 0.001);
		assertEquals(-110.0, center.getLongitudeE6() / 1E6, 0.001);
		// The expected zoom comes from the manager's own mid zoom for type 't', not a fixed
		// number.
		assertEquals(packs.getMidZoomLevel(packId, 't'), map.getZoomLevel());
		assertEquals('t', ((WelvavexMapTileSource) map.getTileProvider().getTileSource()).getMapType());

		// a tile of the pack comes from its file, tinted as pack tiles are
		Pixel pixel = TileSystem.LatLongToPixelXY(45.0, -110.0, 12);
		int[] tile = TileSystem.PixelXYToTileXY(pixel.x, pixel.y);
		Drawable drawable = map.getTileProvider().getMapTile(new MapTile(12, tile[0], tile[1]));
		// The assertion requires a colour filter on the tile drawable, the tint of pack tiles.
		assertNotNull(drawable.getColorFilter());
		// A non-null path confirms the pack holds a stored tile under this quadkey and type.
		assertTrue(packs.getTilePath(TileSystem.TileXYToQuadKey(tile[0], tile[1], 12), 't', packId, false) != null);
	}
}
