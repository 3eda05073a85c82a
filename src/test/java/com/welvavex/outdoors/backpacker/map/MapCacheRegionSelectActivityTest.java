/*
 * Runs the map cache region selection screen through its four tool buttons in one scenario: the
 * layers dialog, Next, loading a trip, then Next again. The layers dialog is MapCacheOverlay, and
 * its result makes the map re-read the stored preferences. Next starts ToolMapCacheEditMapTypes
 * with a criteria bundle holding the clip rectangle's corners and a map set name. The trip pick
 * goes through DialogPickTripList and recentres the map on the trip. Preferences are written
 * between steps to check that the map follows them.
 */
package com.welvavex.outdoors.backpacker.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexMapTileSource;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.outdoors.backpacker.dialogs.DialogPickTripList;
import com.welvavex.outdoors.backpacker.tools.ToolMapCacheEditMapTypes;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MapCacheRegionSelectActivityTest {

	/**
	 * Builds a point with only a name and a position, which is enough for the trip's extent.
	 */
	private static PointOfInterest poi(double latitude, double longitude) {
		PointOfInterest poi = new PointOfInterest();
		poi.setName("p");
		poi.setLatitude(latitude);
		poi.setLongitude(longitude);
		return poi;
	}

	/**
	 * Returns the first clip rectangle overlay on the map, or null when there is none.
	 */
	private static MapOverlayClipRect clipRect(WelvavexMapView map) {
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof MapOverlayClipRect) {
				return (MapOverlayClipRect) overlay;
			}
		}
		return null;
	}

	@Test
	public void toolButtonsLayersTripPickAndNext() {
		Trip trip = new Trip();
		trip.setName("Ridge");
		// The two points span latitude 45.0 to 45.1 and longitude -110.2 to -110.0, so the trip's
		// centre is 45.05, -110.1, as checked after the pick.
		trip.getPoints().add(poi(45.0, -110.2));
		trip.getPoints().add(poi(45.1, -110.0));
		TripManager.getInstance().saveTrip(trip);
		// The name given here is expected back unchanged from Next as long as no trip is loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapCacheRegionSelectActivity.class).putExtra("nextMapSetName", "Peaks");
		ActivityController<MapCacheRegionSelectActivity> controller = Robolectric.buildActivity(MapCacheRegionSelectActivity.class, intent).setup();
		MapCacheRegionSelectActivity activity = controller.get();
		ShadowActivity shadow = shadowOf(activity);
		WelvavexMapView map = (WelvavexMapView) activity.findViewById(R.id.mapview);
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4 }) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
		}

		// layers: the map cache layer dialog; its result applies the stored map type
		activity.findViewById(R.id.button2).performClick();
		ShadowActivity.IntentForResult layers = shadow.getNextStartedActivityForResult();
		assertEquals(MapCacheOverlay.class.getName(), layers.intent.getComponent().getClassName());
		// The map type is stored before the dialog result arrives, because handling the result
		// reads the preference. The assertion below ties stored value 1 to tile source type 'a'.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("pref_map_type", 1).commit();
		shadow.receiveResult(layers.intent, 2, new Intent());
		assertEquals('a', ((WelvavexMapTileSource) map.getTileProvider().getTileSource()).getMapType());

		// next without a trip: the given name and the clip rectangle's corners
		activity.findViewById(R.id.button4).performClick();
		Intent next = shadow.getNextStartedActivity();
		assertEquals(ToolMapCacheEditMapTypes.class.getName(), next.getComponent().getClassName());
		assertEquals("Peaks", next.getStringExtra("nextMapSetName"));
		Bundle criteria = next.getBundleExtra(MapCacheRegionSelectActivity.EXTRA_MAPSET_CRITERIA);
		// The bundle must carry exactly the corners the overlay holds, compared element by
		// element.
		GeoPoint[] corners = clipRect(map).getCornerPoints();
		assertArrayEquals(corners, criteria.getParcelableArray(MapCacheRegionSelectActivity.BOUNDING_RECT_CORNERS));
		// Corner 0 lies north and west of corner 2.
		assertTrue(corners[0].getLatitudeE6() > corners[2].getLatitudeE6() && corners[0].getLongitudeE6() < corners[2].getLongitudeE6());

		// load trip: picked in DialogPickTripList, the map zooms to it
		activity.findViewById(R.id.button3).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(DialogPickTripList.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is not started automatically, so it is built from the recorded intent and its
		// row is clicked to produce a real result intent.
		DialogPickTripList picker = Robolectric.buildActivity(DialogPickTripList.class, pick.intent).setup().get();
		ListView trips = (ListView) picker.findViewById(R.id.pick_trip_list);
		// Scans rows by item id until it reaches the saved trip, because other trips may come
		// before it in the list.
		int position = 0;
		while (trips.getItemIdAtPosition(position) != trip.getId()) {
			position++;
		}
		shadowOf(trips).performItemClick(position);
		assertEquals(2, shadowOf(picker).getResultCode());
		// The picker's code 2 and result intent are handed back, and a pause/resume cycle runs
		// before the map is checked.
		shadow.receiveResult(pick.intent, 2, shadowOf(picker).getResultIntent());
		controller.pause().resume();

		IGeoPoint center = map.getMapCenter();
		assertEquals(45.05, center.getLatitudeE6() / 1E6, 0.01);
		assertEquals(-110.1, center.getLongitudeE6() / 1E6, 0.01);
		// Besides the centre, the map has zoomed in to at least level 9 on the trip.
		assertTrue(map.getZoomLevel() >= 9);

		activity.findViewById(R.id.button4).performClick();
		// With a trip loaded, the suggested set name becomes the trip name followed by " Maps".
		assertEquals("Ridge Maps", shadow.getNextStartedActivity().getStringExtra("nextMapSetName"));

		// the loaded trip's track follows the tracks layer, its points the points layer
		assertTrue(hasOverlay(map, MapOverlayTrip.class));
		// Turning the tracks flag off and delivering another layers result removes the trip
		// overlay, while the points overlay stays.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("mapcache_pref_overlay_tracks", false).commit();
		activity.findViewById(R.id.button2).performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 2, new Intent());
		assertFalse(hasOverlay(map, MapOverlayTrip.class));
		assertTrue(hasOverlay(map, MapOverlayPOI.class));
	}

	/**
	 * True when any overlay is an instance of the given type, subclasses included.
	 */
	private static boolean hasOverlay(WelvavexMapView map, Class<?> type) {
		for (Overlay overlay : map.getOverlays()) {
			if (type.isInstance(overlay)) {
				return true;
			}
		}
		return false;
	}
}
