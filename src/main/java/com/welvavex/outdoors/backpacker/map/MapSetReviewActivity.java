/*
 * Shows a downloaded map set for review: the map is limited to the pack named by the PACK_ID
 * extra, its bounding rectangle is drawn, and the view is zoomed and centred on it.
 * setupClipRectOverlay reads the pack's rectangle and centre. It also stores in preferences the
 * index of the first map type that has a mid zoom level. reset reads that preference back to set
 * zoom, map type and centre. The next button is hidden, and the parent's view restore is replaced
 * so only a trip zoom changes the view after setup.
 */
package com.welvavex.outdoors.backpacker.map;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.overlays.MapOverlayClipRect;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;

import org.osmdroid.ResourceProxyImpl;
import org.osmdroid.util.GeoPoint;

/**
 * Class for reviewing mapsets.
 */
public class MapSetReviewActivity extends MapCacheRegionSelectActivity {

	public static final String PACK_ID = "packId";
	private long packId;
	private ResourceProxyImpl mResourceProxy;
	private int defaultZoomLevel;
	private GeoPoint rectCenter;
	
	@Override
	protected int toolViewLayout() {
		return R.layout.tool_map_review;
	}

	@Override
	protected void setupClipRectOverlay(boolean showClipRect) 
	{
		if (showClipRect)
		{
			if (overlayClipRect == null) {

				mResourceProxy = new ResourceProxyImpl(getApplicationContext());
				overlayClipRect = new MapOverlayClipRect(this,mResourceProxy, true);
				mapView.getOverlays().add(overlayClipRect);
				packId = getIntent().getExtras().getLong(PACK_ID);
				MapPackManager mpManager = ((OutdoorsApplication)this.getApplication()).getMapPackManager();
				if (mpManager != null)
				{
					// Corners 0 and 2 are used as opposite corners; E6 values are divided by 1E6
					// to get degrees, so 45500000 becomes 45.5, and their geodetic midpoint
					// becomes rectCenter.
					GeoPoint pnts[] = mpManager.getBoundingRect(packId);
					if (pnts != null)
					{
						overlayClipRect.setBoundingRect(pnts);
						GeodeticCoordinate orig = 
							new GeodeticCoordinate(pnts[0].getLatitudeE6() / 1E6, pnts[0].getLongitudeE6()/1E6);
						GeodeticCoordinate dest = 
							new GeodeticCoordinate(pnts[2].getLatitudeE6() / 1E6, pnts[2].getLongitudeE6()/1E6);

						GeodeticCoordinate middle = GeodeticUtil.findMidpoint(orig, dest);
						rectCenter = new GeoPoint(middle.getLatitude(), middle.getLongitude());
						
						char[] mapTypes = mpManager.getMapTypes(packId);
						char defaultMapType = '\0';
						int type_idx = 0;
						// Picks the first map type whose mid zoom is not -1; if none has one,
						// defaultMapType ends as the last type checked, or '\0' when the list is
						// empty.
						while (type_idx < mapTypes.length) {
							defaultMapType = mapTypes[type_idx];
							if (mpManager.getMidZoomLevel(packId, defaultMapType) != -1) {
								break;
							}
							++type_idx;
						}
						// The preference is written only when the chosen type appears in
						// mapTypeValues.
						int mt_index = getMapTypeIndex(defaultMapType);
						if (mt_index != -1) {
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
							SharedPreferences.Editor editor = prefs.edit();
							// save setting
							editor.putInt(getResources().getString(R.string.pref_map_type), mt_index);
							editor.commit();
						}
					}
				}
			}
		}
		else if (overlayClipRect != null)
		{
			mapView.getOverlays().remove(overlayClipRect);
			overlayClipRect = null;
		}
	}

	@Override
	protected void setupMapView(){
		super.setupMapView();
		
		packId = getIntent().getExtras().getLong(PACK_ID);
		mapView.setMapSetToUse(packId);
	}	
	
	@Override
	protected void postViewSetup(){
		// reset sets the zoom and map type from the stored preference, and it centres the map only
		// if rectCenter has been set.
		reset();
	}
	
	@Override
	protected void setupToolBarButtons() {
		super.setupToolBarButtons();
		findViewById(R.id.button4).setVisibility(View.GONE);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		menu.setHeaderTitle(R.string.map_menu_title);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.map_cache_review_context, menu);
		if(mapCacheLoadedTrip == null)
		{
			menu.removeItem(R.id.map_menu_zoom);
		}
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		
		// The tile set entry reruns reset to return to the pack's default view; any other item
		// goes to the parent.
		if (item.getItemId() == R.id.map_cache_menu_tile_set) {
			reset();
			handled = true;
		}
		
		if (!handled)
			handled = super.onContextItemSelected(item);
		
		return handled;
	}

	@Override
	public void restoreMapViewState() {
		// Unlike the parent, a saved view is never restored; only a pending trip zoom moves the
		// map.
		if (zoomToTrip) {
			zoomToTripExtent();
			zoomToTrip = false;
		}
	}
	
	/**
	 * The waypoint and location overlays are left off the review map.
	 */
	@Override
	protected void setupWaypointOverlay(){}
	
	@Override
	protected void setupLocationOverlay() 
	{
	}


	
	private void reset(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The index falls back to 0 and must lie within mapTypeValues, because its first character
		// is used as the map type.
		int prefMapTypeIndex = prefs.getInt(getResources().getString(R.string.pref_map_type), 0);
		char defaultMapType = getResources().getTextArray(R.array.mapTypeValues)[prefMapTypeIndex].charAt(0);
		
		MapPackManager mpManager = ((OutdoorsApplication)this.getApplication()).getMapPackManager();
		if (mpManager != null)
		{
			// The pack's mid zoom is preferred; otherwise the midpoint of its zoom range is used
			// with integer division, so 10 and 15 give 12. With neither, the zoom is left
			// unchanged.
			defaultZoomLevel = mpManager.getMidZoomLevel(packId, defaultMapType);
			if (defaultZoomLevel != -1) {
				mapView.getController().setZoom(defaultZoomLevel);
			} else {
				int[] zoomLevels = mpManager.getZoomLevelRange(packId,	defaultMapType);
				if (null != zoomLevels) {
					defaultZoomLevel = (zoomLevels[0] + zoomLevels[1]) / 2;
					mapView.getController().setZoom(defaultZoomLevel);
				}
			}
			
			mapView.setMapType(defaultMapType);
			if (rectCenter != null) {
				mapView.getController().setCenter(rectCenter);
			}
		}
	}
	
	/**
	 * Linear search on the first character of each mapTypeValues entry; returns the first matching
	 * index, or -1 if none matches.
	 */
	private int getMapTypeIndex(char mapType) {
		int index = -1;
		CharSequence mt_values[] = getResources().getTextArray(R.array.mapTypeValues);
		for (int idx = 0; idx < mt_values.length; ++idx) {
			if (mt_values[idx].charAt(0) == mapType ) {
				index = idx;
				break;
			}
		}
		return index;
	}
}
