/*
 * Lets the user frame a map region to cache, optionally with a saved trip drawn as a guide.
 * Toolbar buttons open help, the layer dialog, a trip picker and the next step. The picked trip id
 * comes back through onActivityResult, and refreshTrip loads that trip and reapplies the layer
 * configuration. setupGuideTripOverlay and setupGuidePOIOverlay then build or drop the trip's
 * overlays. The static zoomToTrip flag makes the next restoreMapViewState fit the trip instead of
 * restoring the saved view, and the next button passes the clip rectangle corners and a set name
 * on to the map type editor.
 */
package com.welvavex.outdoors.backpacker.map;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.Button;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.overlays.MapOverlayPOI;
import com.welvavex.mobile.android.map.overlays.MapOverlayTrip;
import com.welvavex.outdoors.backpacker.dialogs.DialogPickTripList;
import com.welvavex.outdoors.backpacker.tools.MapActivity;
import com.welvavex.outdoors.backpacker.tools.ToolHelpActivity;
import com.welvavex.outdoors.backpacker.tools.ToolMapCacheEditMapTypes;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;

public class MapCacheRegionSelectActivity extends MapActivity{

	public static final String EXTRA_MAPSET_CRITERIA = "extra_mapset_criteria";
	public static final String BOUNDING_RECT_CORNERS = "bounding_rect_corners";
	protected Trip mapCacheLoadedTrip;
	/**
	 * Static, so it is shared by every instance and outlives a recreated activity; it is set after
	 * a trip is picked and cleared by restoreMapViewState once used.
	 */
	protected static boolean zoomToTrip;
    private MapOverlayPOI mapCacheLoadedPOIOverlay;
    private MapOverlayTrip mapCacheLoadedTripOverlay;
    private MapOverlayPOI mapCacheLoadedBTOverlay;
	/**
	 * -1 means no trip is loaded, and refreshTrip does nothing while it holds -1.
	 */
	private int mapCacheLoadedtripId = -1;
	private String nextMapSetName;
	
	@Override
	protected String getViewTitle() {
		return getString(R.string.map_cache);
	}

	@Override
	protected String getToolName() {
		return getString(R.string.tool_map_cache);
	}

	@Override
	protected int baseLayout(){
		return R.layout.util_multi_base;
	}

	@Override
	protected int toolViewLayout() {
		return R.layout.map_cache_region_select;
	}

	@Override
	protected void setupViews() {
		super.setupViews();
		setupToolBarButtons();
	}
	
	@Override
	protected void setupMapView(){
		super.setupMapView();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		menu.setHeaderTitle(R.string.map_menu_title);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_cache_context, menu);
		// The zoom entry is removed when no trip is loaded, because zoomToTripExtent would have
		// nothing to fit.
		if(mapCacheLoadedTrip == null)
		{
			menu.removeItem(R.id.map_menu_zoom);
		}
	}
	
	protected void setupToolBarButtons() {
		Button button = (Button) findViewById(R.id.button1);
		button.setBackgroundResource(R.drawable.button_help);
		button.setVisibility(View.VISIBLE);
		button = (Button) findViewById(R.id.button2);
		button.setBackgroundResource(R.drawable.button_layers);
		button.setVisibility(View.VISIBLE);
		button = (Button) findViewById(R.id.button3);
		button.setBackgroundResource(R.drawable.button_load_trip);
		button.setVisibility(View.VISIBLE);
		button = (Button) findViewById(R.id.button4);
		button.setBackgroundResource(R.drawable.button_next);
		button.setVisibility(View.VISIBLE);
	}

	@Override
	protected void initPrefs() {
		showLabelPref = getString(R.string.mapcache_pref_overlay_labels);
		publicLandPref = getString(R.string.mapcache_pref_overlay_public_land);
		showPOIPref = getString(R.string.mapcache_pref_overlay_points);
		guideTripPref = getString(R.string.mapcache_pref_overlay_tracks);
		// Guide and active trip both use the tracks preference key.
		activeTripPref = getString(R.string.mapcache_pref_overlay_tracks);
		// Turns on the rectangle overlay whose corner points button4Clicked later sends on.
		showClipRect = true;
	}

	@Override
	protected void updateLayerConfiguration() {
		updateLayerConfiguration(R.array.mapcache_overlay_prefs, R.array.mapcache_overlay_defaults);
	}

	protected void layerConfiguration() {
		Intent intent = new Intent(this, MapCacheOverlay.class);
		intent.putExtra("mapCacheLoadedtripId", mapCacheLoadedtripId);
		// REQUEST_LAYERS is not matched in onActivityResult below, so its result goes to the
		// superclass.
		startActivityForResult(intent,REQUEST_LAYERS);
	}

	/**
	 * These empty overrides keep the base trip, POI and bloodtrail overlays off this map; a loaded
	 * trip is drawn by the guide overlays instead.
	 */
	@Override
	protected void setupTripOverlay(boolean showTrip) {}

	@Override
	protected void setupPOIOverlay(boolean showPOI) {}

	@SuppressWarnings("unused")
	protected void setupBloodtrailOverlay(boolean showBloodTrail){}

	/*Tool bar button listeners
	 * */
	public void button1Clicked(View sender) {
		String toolName = getToolName();
		// Spaces are removed to form the help key, so a tool name "A B" is sent as "AB".
		toolName = toolName.replace(" ", "");

		Intent intent = new Intent(this, ToolHelpActivity.class);
		if (toolName != null)
			intent.putExtra("toolName", toolName);
		startActivity(intent);
	}

	public void button2Clicked(View sender) {
		layerConfiguration();
	}

	public void button3Clicked(View sender) {
		// Drops the current trip and all three of its overlays before the picker opens, so a
		// cancelled pick leaves no trip loaded.
		this.mapCacheLoadedtripId = -1;
		this.mapCacheLoadedTrip = null;
		if (null != this.mapCacheLoadedTripOverlay) {
			mapView.getOverlays().remove(this.mapCacheLoadedTripOverlay);
			mapCacheLoadedTripOverlay = null;
		}
		if (null != this.mapCacheLoadedPOIOverlay) {
			mapView.getOverlays().remove(this.mapCacheLoadedPOIOverlay);
			mapCacheLoadedPOIOverlay = null;
		}
		if (null != this.mapCacheLoadedBTOverlay) {
			mapView.getOverlays().remove(this.mapCacheLoadedBTOverlay);
			mapCacheLoadedBTOverlay = null;
		}

		Intent intent = new Intent(this, DialogPickTripList.class);
		// Request code 45 is the one onActivityResult matches for a picked trip.
		startActivityForResult(intent, 45);
	}

	public void button4Clicked(View sender) {
		Bundle mapSetCriteria = new Bundle();
		// Requires overlayClipRect to exist; its corner points travel under BOUNDING_RECT_CORNERS
		// inside the EXTRA_MAPSET_CRITERIA bundle.
		mapSetCriteria.putParcelableArray(BOUNDING_RECT_CORNERS, 
				this.overlayClipRect.getCornerPoints());

		Intent intent = new Intent(this, ToolMapCacheEditMapTypes.class);
		intent.putExtra(EXTRA_MAPSET_CRITERIA, mapSetCriteria);		
		setupMapCacheDefaultZoomSelections();
		// With a trip loaded the suggested set name is the trip name plus " Maps", so a trip named
		// "Ridge" gives "Ridge Maps"; otherwise the name this screen was started with is passed
		// along.
		if (null == this.mapCacheLoadedTrip )
		{
			intent.putExtra("nextMapSetName", this.nextMapSetName);
		}
		else
		{
			intent.putExtra("nextMapSetName", this.mapCacheLoadedTrip.getName() + " Maps");
		}
		
		startActivity(intent);
	}
	
	/**
	 * Stores the current map zoom as both default min and max zoom only when no min zoom has been
	 * saved yet (read as -1); saved values are left alone.
	 */
	private void setupMapCacheDefaultZoomSelections()
	{
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int minZ = sp.getInt(getString(R.string.pref_map_cache_default_min_zoom), -1);
		if(minZ == -1)
		{
			SharedPreferences.Editor editor = sp.edit();
			
			editor.putInt(getString(R.string.pref_map_cache_default_min_zoom), mapView.getZoomLevel());
			editor.putInt(getString(R.string.pref_map_cache_default_max_zoom), mapView.getZoomLevel());
			editor.commit();
		}
	}
	
	/*Activity result
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {

		/* Check which request we're responding to */
		switch(requestCode)
		{
			case 45:
				// Only result code 2 is acted on; restoreZoomLevel is set even if the result
				// carries no extras.
				if (resultCode == 2) {
					restoreZoomLevel = true;
					Bundle extras = data.getExtras();
					if (extras != null) {					

						// Bundle.getInt returns 0 when the key is absent, so a result without a
						// tripId loads trip 0.
						mapCacheLoadedtripId = extras.getInt("tripId");
						refreshTrip();
						// Set after the trip is loaded so the next restoreMapViewState fits the
						// trip instead of the saved view.
						zoomToTrip = true;
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The starting intent must carry extras, or getExtras() returns null and this line throws.
		this.nextMapSetName = this.getIntent().getExtras().getString("nextMapSetName");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Fetches the trip again on every resume, so the map shows the trip as TripManager
		// currently holds it.
		refreshTrip();
	}
	
	@Override
	public void restoreMapViewState() {
		if (!zoomToTrip) {
			super.restoreMapViewState();
		} else {
			zoomToTripExtent();
			// Cleared after one use so later restores go back to the saved view.
			zoomToTrip = false;
		}	
	}

		protected void refreshTrip(){
			// Does nothing without a trip id; otherwise it fetches the full trip and reruns the
			// layer setup so the guide overlays can be built from it.
			if (mapCacheLoadedtripId != -1) {
				mapCacheLoadedTrip = TripManager.getInstance()
						.getFullTrip(mapCacheLoadedtripId);
				updateLayerConfiguration();
			}
		}
	
	protected void setupGuideTripOverlay(boolean showTrip) {
		if (showTrip) {
			// The overlay is created once and only when a trip is loaded; calling again with true
			// while one exists keeps the existing overlay.
			if ((null == mapCacheLoadedTripOverlay) && (null != mapCacheLoadedTrip)) {
				mapCacheLoadedTripOverlay = new MapOverlayTrip(this, mapCacheLoadedTrip, true, null);
				mapView.getOverlays().add(mapCacheLoadedTripOverlay);
			}
		} 
		else if (null != mapCacheLoadedTripOverlay) {

			mapView.getOverlays().remove(mapCacheLoadedTripOverlay);
			mapCacheLoadedTripOverlay = null;
		}
	}
	
	protected void setupGuidePOIOverlay(boolean showPOI) {
		if (showPOI) {
			if ((null == mapCacheLoadedPOIOverlay) && (null != mapCacheLoadedTrip)) {
				mapCacheLoadedPOIOverlay = new MapOverlayPOI(this, mapCacheLoadedTrip, true, null);
				// Unlike the trip overlay, the POI overlay is also tied to the map view and the
				// map_root view.
				mapCacheLoadedPOIOverlay.setMapView(mapView, findViewById(R.id.map_root));
				mapView.getOverlays().add(mapCacheLoadedPOIOverlay);
			}
		} 
		else if (null != mapCacheLoadedPOIOverlay) {

			mapView.getOverlays().remove(mapCacheLoadedPOIOverlay);
			mapCacheLoadedPOIOverlay = null;
		}
	}

	public void zoomToTripExtent(){
		// No-op when no trip is loaded.
		if(mapCacheLoadedTrip!=null)
			zoomToTripExtent(mapCacheLoadedTrip);
	}
}
