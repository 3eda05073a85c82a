/*
 * Runs onCreate in a fixed order: preference keys, views, map view and map type, layers, waypoint
 * and location overlays, then the postViewSetup hook. Each layer lives in a nullable overlay
 * field: its setupXxx method adds the overlay when asked to show it and the field is null, and
 * removes it and sets the field to null when asked to hide it, so repeated calls with the same
 * flag change nothing. A result of 2 from the layers dialog reruns the map type and layer setup.
 * onPause writes the centre and zoom to the default shared preferences, and onResume reads them
 * back. zoomToTripExtent finds a zoom level by measuring the trip's bounding box with TileSystem
 * pixel maths.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.backpacker.dialogs.DialogMapOverlay;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Track;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.tracking.GpsPosition;

import java.util.HashMap;
import java.util.Map;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * The map tool: a map view with the guide and active trips, their points, the navigation target,
 * the position, an optional public-land layer and clip rectangle. Layers follow boolean preferences
 * (initPrefs names them), the map type the pref_map_type preference; the map's centre and zoom are
 * kept between visits. Subclasses change the layouts and the setupXxx hooks.
 */
public class MapActivity extends UtilBarMultiButtonActivity {

	/** Request code of the layers dialog; result code 2 means the preferences changed. */
	protected static final int REQUEST_LAYERS = 9;
	/**
	 * Passed to addTileOverlay as the alpha of the public-land tile layer.
	 */
	private static final int PUBLIC_LAND_ALPHA = 128;
	/**
	 * Latitude and longitude are stored as microdegree ints from getLatitudeE6/getLongitudeE6,
	 * e.g. 47.5 degrees is stored as 47500000.
	 */
	private static final String PREF_CENTER_LAT = "map_center_lat_e6";
	private static final String PREF_CENTER_LON = "map_center_lon_e6";
	/**
	 * This key doubles as the marker that a map state was saved; restoreMapViewState does nothing
	 * while it is absent.
	 */
	private static final String PREF_ZOOM = "map_zoom";

	/**
	 * Set in setupViews; every later setup step uses it, so setupViews must run before
	 * setupMapView and the overlay methods.
	 */
	protected WelvavexMapView mapView;
	/**
	 * Non-null only while the clip rectangle is on the map.
	 */
	protected MapOverlayClipRect overlayClipRect;

	/**
	 * These keys are filled by initPrefs and looked up among the keys of the overlay preference
	 * array; a key missing from that array reads as off.
	 */
	protected String showLabelPref;
	protected String publicLandPref;
	protected String showPOIPref;
	protected String guideTripPref;
	protected String activeTripPref;
	/** Whether the clip rectangle is shown. */
	protected boolean showClipRect;
	/** Whether restoreMapViewState also restores the saved zoom level (not only the centre). */
	protected boolean restoreZoomLevel = true;

	/**
	 * The label setting the point overlays were last built with; it starts false.
	 */
	private boolean showLabels;
	/**
	 * A null overlay field means its layer is not on the map.
	 */
	private MapOverlayTrip guideTripOverlay;
	private MapOverlayPOI guidePOIOverlay;
	private MapOverlayTrip activeTripOverlay;
	private MapOverlayPOI activePOIOverlay;
	private TilesOverlay publicLandOverlay;
	/**
	 * Rebuilt on every setupWaypointOverlay call.
	 */
	private Overlay waypointOverlay;
	/**
	 * Replaced only when a new fix is known; otherwise the previous marker stays.
	 */
	private Overlay locationOverlay;

	@Override
	protected String getViewTitle() {
		return getString(R.string.tool_map);
	}

	protected String getToolName() {
		return getString(R.string.tool_map);
	}

	@Override
	protected int utilViewLayout() {
		// Delegates so that subclasses change the content layout by overriding toolViewLayout.
		return toolViewLayout();
	}

	/** Layout of the map content; it holds the map view R.id.mapview. */
	protected int toolViewLayout() {
		return R.layout.map_activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before updateLayerConfiguration, which compares the layer preferences against
		// these keys.
		initPrefs();
		setupViews();
		setupMapView();
		updateLayerConfiguration();
		setupWaypointOverlay();
		setupLocationOverlay();
		postViewSetup();
	}

	/** Sets the preference keys of the layers and showClipRect. */
	protected void initPrefs() {
		showLabelPref = getString(R.string.pref_overlay_labels);
		publicLandPref = getString(R.string.pref_overlay_public_land);
		showPOIPref = getString(R.string.pref_overlay_points);
		guideTripPref = getString(R.string.pref_overlay_guide_trip);
		activeTripPref = getString(R.string.pref_overlay_tracks);
		// Subclasses that show the clip rectangle can set this to true after calling super.
		showClipRect = false;
	}

	protected void setupViews() {
		mapView = (WelvavexMapView) findViewById(R.id.mapview);
		// A long press on the map opens the menu built in onCreateContextMenu.
		registerForContextMenu(mapView);
		// button2 opens the layers dialog through button2Clicked.
		button2.setBackgroundResource(R.drawable.button_layers);
		button2.setVisibility(View.VISIBLE);
	}

	protected void setupMapView() {
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		applyMapType();
	}

	/** Runs last in onCreate, once the views and layers are set up. */
	protected void postViewSetup() {
	}

	private void applyMapType() {
		CharSequence[] mapTypes = getResources().getTextArray(R.array.mapTypeValues);
		// The stored index selects an entry of mapTypeValues.
		int index = PreferenceManager.getDefaultSharedPreferences(this).getInt(getString(R.string.pref_map_type), 0);
		// An index outside the array falls back to entry 0; for example 7 with three entries gives
		// 0. Only the first character of the entry is passed as the map type.
		mapView.setMapType(mapTypes[index >= 0 && index < mapTypes.length ? index : 0].charAt(0));
	}

	protected void updateLayerConfiguration() {
		updateLayerConfiguration(R.array.overlay_prefs, R.array.overlay_defaults);
	}

	/**
	 * Reads the layers' boolean preferences named in the first array (defaults "true"/"false" in the
	 * second) and turns the layers on or off through the setupXxxOverlay hooks.
	 */
	protected void updateLayerConfiguration(int prefsArrayResId, int defaultsArrayResId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		CharSequence[] keys = getResources().getTextArray(prefsArrayResId);
		CharSequence[] defaults = getResources().getTextArray(defaultsArrayResId);
		Map<String, Boolean> layers = new HashMap<String, Boolean>();
		for (int i = 0; i < keys.length; i++) {
			// The defaults array needs an entry for each key. Only the exact text "true" gives a
			// true default; "TRUE" or anything else gives false.
			layers.put(keys[i].toString(), prefs.getBoolean(keys[i].toString(), "true".equals(defaults[i].toString())));
		}
		// A key missing from the map reads as null, and Boolean.TRUE.equals(null) is false, so the
		// layer counts as off.
		boolean labels = Boolean.TRUE.equals(layers.get(showLabelPref));
		if (labels != showLabels) {
			// point overlays draw labels as they were made: rebuild them
			showLabels = labels;
			// Passing false removes both point overlays; the calls below then rebuild them with
			// the new showLabels if points are shown.
			setupPOIOverlay(false);
			setupGuidePOIOverlay(false);
		}
		// Overlays are appended to the map's list when they are first shown, so the order of these
		// calls sets their order in that list when several are added at once.
		setupPublicLandOverlay(Boolean.TRUE.equals(layers.get(publicLandPref)));
		setupClipRectOverlay(showClipRect);
		setupTripOverlay(Boolean.TRUE.equals(layers.get(activeTripPref)));
		setupPOIOverlay(Boolean.TRUE.equals(layers.get(showPOIPref)));
		setupGuideTripOverlay(Boolean.TRUE.equals(layers.get(guideTripPref)));
		// Guide points follow the same preference as the active trip's points.
		setupGuidePOIOverlay(Boolean.TRUE.equals(layers.get(showPOIPref)));
		// Forces a redraw so that added or removed layers appear at once.
		mapView.invalidate();
	}

	private void setupPublicLandOverlay(boolean showPublicLand) {
		if (showPublicLand && publicLandOverlay == null) {
			// The tile type 'p' is the public-land entry in TileSystem's map types.
			publicLandOverlay = mapView.addTileOverlay(this, 'p', PUBLIC_LAND_ALPHA);
		} else if (!showPublicLand && publicLandOverlay != null) {
			mapView.getOverlays().remove(publicLandOverlay);
			// Unlike the other layers, this tile overlay is also detached from the view when it is
			// removed.
			publicLandOverlay.onDetach(mapView);
			publicLandOverlay = null;
		}
	}

	/** The clip rectangle: a frame on the screen whose corners give the map region. */
	protected void setupClipRectOverlay(boolean showClipRect) {
		if (showClipRect && overlayClipRect == null) {
			overlayClipRect = new MapOverlayClipRect(this, new DefaultResourceProxyImpl(this), false);
			overlayClipRect.setMapView(mapView);
			mapView.getOverlays().add(overlayClipRect);
		} else if (!showClipRect && overlayClipRect != null) {
			mapView.getOverlays().remove(overlayClipRect);
			overlayClipRect = null;
		}
	}

	/** Tracks of the trip being recorded. */
	protected void setupTripOverlay(boolean showTrip) {
		Trip trip = getOutdoorsApplication().getCurrentTrip();
		// With no trip being recorded, no overlay is made; a trip started later appears only on a
		// later call that asks to show it.
		if (showTrip && activeTripOverlay == null && trip != null) {
			activeTripOverlay = new MapOverlayTrip(this, trip, false, null);
			mapView.getOverlays().add(activeTripOverlay);
		} else if (!showTrip && activeTripOverlay != null) {
			mapView.getOverlays().remove(activeTripOverlay);
			activeTripOverlay = null;
		}
	}

	/** Points of the trip being recorded. */
	protected void setupPOIOverlay(boolean showPOI) {
		Trip trip = getOutdoorsApplication().getCurrentTrip();
		if (showPOI && activePOIOverlay == null && trip != null) {
			// The overlay takes the current showLabels value, which is why a change of label
			// setting needs a rebuild.
			activePOIOverlay = newPOIOverlay(trip);
			mapView.getOverlays().add(activePOIOverlay);
		} else if (!showPOI && activePOIOverlay != null) {
			mapView.getOverlays().remove(activePOIOverlay);
			activePOIOverlay = null;
		}
	}

	/** Tracks of the guide trip. */
	protected void setupGuideTripOverlay(boolean showTrip) {
		Trip trip = getOutdoorsApplication().guideTrip();
		if (showTrip && guideTripOverlay == null && trip != null) {
			guideTripOverlay = new MapOverlayTrip(this, trip, true, null);
			mapView.getOverlays().add(guideTripOverlay);
		} else if (!showTrip && guideTripOverlay != null) {
			mapView.getOverlays().remove(guideTripOverlay);
			guideTripOverlay = null;
		}
	}

	/** Points of the guide trip. */
	protected void setupGuidePOIOverlay(boolean showPOI) {
		Trip trip = getOutdoorsApplication().guideTrip();
		if (showPOI && guidePOIOverlay == null && trip != null) {
			guidePOIOverlay = newPOIOverlay(trip);
			mapView.getOverlays().add(guidePOIOverlay);
		} else if (!showPOI && guidePOIOverlay != null) {
			mapView.getOverlays().remove(guidePOIOverlay);
			guidePOIOverlay = null;
		}
	}

	private MapOverlayPOI newPOIOverlay(Trip trip) {
		MapOverlayPOI overlay = new MapOverlayPOI(this, trip, showLabels, null);
		// The overlay is given both the map view and the root view R.id.map_root.
		overlay.setMapView(mapView, findViewById(R.id.map_root));
		return overlay;
	}

	/** The navigation target. */
	protected void setupWaypointOverlay() {
		PointOfInterest waypoint = getOutdoorsApplication().gotoWaypoint;
		// The old marker is always removed first, so a changed or cleared target leaves no stale
		// overlay.
		if (waypointOverlay != null) {
			mapView.getOverlays().remove(waypointOverlay);
			waypointOverlay = null;
		}
		if (waypoint != null) {
			// The single waypoint is wrapped in a temporary Trip so that the point overlay can
			// draw it.
			Trip target = new Trip();
			target.getPoints().add(waypoint);
			waypointOverlay = newPOIOverlay(target);
			mapView.getOverlays().add(waypointOverlay);
		}
	}

	/** The last known position of the device. */
	protected void setupLocationOverlay() {
		GpsFixData position = LocationManager.getActiveLocationManager().getFastFixPosition();
		// Without a fast fix, nothing changes and any earlier marker remains.
		if (position != null) {
			SimpleLocationOverlay overlay = new SimpleLocationOverlay(this);
			overlay.setLocation(new GeoPoint(position.getLatitude(), position.getLongitude()));
			if (locationOverlay != null) {
				mapView.getOverlays().remove(locationOverlay);
			}
			locationOverlay = overlay;
			mapView.getOverlays().add(locationOverlay);
		}
	}

	/** Opens the layers dialog. */
	protected void layerConfiguration() {
		startActivityForResult(new Intent(this, DialogMapOverlay.class), REQUEST_LAYERS);
	}

	@Override
	public void button2Clicked(View sender) {
		layerConfiguration();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_CANCELED is 0, so only result code 2 reapplies the settings; a cancel or any
		// other code leaves the map as it is.
		if (requestCode == REQUEST_LAYERS && resultCode == RESULT_CANCELED + 2) {
			applyMapType();
			updateLayerConfiguration();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		restoreMapViewState();
	}

	@Override
	public void onPause() {
		super.onPause();
		IGeoPoint center = mapView.getMapCenter();
		// commit writes synchronously, so the saved state exists before the next onResume reads
		// it.
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putInt(PREF_CENTER_LAT, center.getLatitudeE6())
				.putInt(PREF_CENTER_LON, center.getLongitudeE6())
				.putInt(PREF_ZOOM, mapView.getZoomLevel())
				.commit();
	}

	/** Restores the map centre and zoom saved when the map was last left. */
	public void restoreMapViewState() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Before the first pause nothing has been saved, and the map keeps whatever its own setup
		// gave it.
		if (!prefs.contains(PREF_ZOOM)) {
			return;
		}
		if (restoreZoomLevel) {
			// The fallback to the current zoom level is only used if PREF_ZOOM is not an int.
			mapView.getController().setZoom(prefs.getInt(PREF_ZOOM, mapView.getZoomLevel()));
		}
		// The int GeoPoint constructor takes microdegrees, which matches how onPause stored the
		// centre.
		mapView.getController().setCenter(new GeoPoint(prefs.getInt(PREF_CENTER_LAT, 0), prefs.getInt(PREF_CENTER_LON, 0)));
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.map_menu_title);
		getMenuInflater().inflate(R.menu.map_cache_context, menu);
		// The zoom item is removed when there is no guide trip, because zoomToTripExtent() would
		// then do nothing.
		if (getOutdoorsApplication().guideTrip() == null) {
			menu.removeItem(R.id.map_menu_zoom);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.map_menu_zoom) {
			zoomToTripExtent();
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/** Zooms to the guide trip. */
	public void zoomToTripExtent() {
		Trip trip = getOutdoorsApplication().guideTrip();
		if (trip != null) {
			zoomToTripExtent(trip);
		}
	}

	/**
	 * Centres the map on the trip's points and tracks, at the highest zoom that shows them within
	 * three quarters of the map.
	 */
	public void zoomToTripExtent(Trip trip) {
		// The bounds start inverted, so the first coordinate sets all four of them.
		double north = -90, south = 90, east = -180, west = 180;
		boolean any = false;
		for (Object point : trip.getPoints()) {
			PointOfInterest poi = (PointOfInterest) point;
			north = Math.max(north, poi.getLatitude());
			south = Math.min(south, poi.getLatitude());
			east = Math.max(east, poi.getLongitude());
			west = Math.min(west, poi.getLongitude());
			any = true;
		}
		for (Object track : trip.getTracks()) {
			for (Object position : ((Track) track).getPositions()) {
				// Positions without fix data add nothing to the bounds.
				if (((GpsPosition) position).hasPositionData()) {
					GpsFixData fix = ((GpsPosition) position).getGpsFixData();
					north = Math.max(north, fix.getLatitude());
					south = Math.min(south, fix.getLatitude());
					east = Math.max(east, fix.getLongitude());
					west = Math.min(west, fix.getLongitude());
					any = true;
				}
			}
		}
		// If the trip has no located points or positions, the map is left unchanged.
		if (!any) {
			return;
		}
		// Before layout the view reports 0 and 256 is used instead; an 800-pixel-wide view allows
		// a box 600 pixels wide.
		int width = (mapView.getWidth() > 0 ? mapView.getWidth() : 256) * 3 / 4;
		int height = (mapView.getHeight() > 0 ? mapView.getHeight() : 256) * 3 / 4;
		int zoom = mapView.getMaxZoomLevel();
		// The loop goes down from the highest zoom and stops at the first level where the box
		// fits. Each level halves the pixel span, because the map is 256 shifted left by the
		// level: a span of 1000 pixels at level 15 becomes 500 at level 14, which fits a width of
		// 600. If no level fits, the minimum zoom is used.
		while (zoom > mapView.getMinZoomLevel()) {
			Pixel topLeft = TileSystem.LatLongToPixelXY(north, west, zoom);
			Pixel bottomRight = TileSystem.LatLongToPixelXY(south, east, zoom);
			if (bottomRight.x - topLeft.x <= width && bottomRight.y - topLeft.y <= height) {
				break;
			}
			zoom--;
		}
		mapView.getController().setZoom(zoom);
		// The centre is the midpoint of the bounds, in degrees.
		mapView.getController().setCenter(new GeoPoint((north + south) / 2, (east + west) / 2));
	}
}
