package com.welvavex.outdoors.backpacker.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.widgets.CustomSeekBar;
import com.welvavex.mobile.geodetic.GeodeticCoordinate;
import com.welvavex.mobile.geodetic.GeodeticUtil;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.mobile.ui.Pixel;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.backpacker.map.MapCacheRegionSelectActivity;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

public class ToolMapCacheEditMapZoomLevels extends UtilBarMultiButtonActivity {
	
	/**The bundle containing various parameters defining the area to download.*/
	private Bundle mapSetCriteria;
	//map parameters
	public static final String EXTRA_MAP_TYPE_IDX = "extra_map_type_idx";
	private static final int MAP_TYPE_STREETS = 0;
	private static final int MAP_TYPE_AERIAL = 1;
	private static final int MAP_TYPE_HYBRID = 2;
	private static final int MAP_TYPE_TOPO = 3;
	private static final int MAP_TYPE_TERRAIN = 4;
	/**The current map being edited (one of the MAP_TYPE_* variables above*/
	private int map_type = -1;
	/**The map type character representation ('s', 'a', 'h' , etc. )*/
	private char map_type_char;
	/**The rectangle corner points defining the area to download*/
	private GeoPoint[] rectCorners;
	/**The map type character array representation of the available map types (['s', 'a', 'h' ... ]*/
	private char[] mapTypes;
	/**Indicator of whether or not the public land overlay is on*/
	private boolean publicLandOverlayOn = false;
	
	private CustomSeekBar seekBarMin;
	private CustomSeekBar seekBarMax;
	
	private int zoom_min;
	private int zoom_max;
	/**
	 * The shared prefs string for the minimum zoom level prefs.
	 */
	private String pref_min_zoom_string;
	/**
	 * The shared prefs string for the maximum zoom level prefs.
	 */
	private String pref_max_zoom_string;
	
	private ImageView map_tile_min;
	private ImageView map_tile_max;
	private ImageView map_tile_public_land_min;
	private ImageView map_tile_public_land_max;
	private TextView map_tile_min_title;
	private TextView map_tile_max_title;
	
	private final int[] map_names = {R.string.map_type_street,
			R.string.map_type_aerial, R.string.map_type_hybrid,
			R.string.map_type_topo, R.string.map_type_terrain };
	
	private GeodeticCoordinate sampleTileCoords;
	private Updater sampleTileUpdater;
	
	private int[] oldMinZoomLevels;
	private int[] oldMaxZoomLevels;
	private char[] oldMapTypes;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		button4.setBackgroundResource(R.drawable.button_next);
		button4.setVisibility(View.VISIBLE);
		sampleTileUpdater = new Updater();
		seekBarMax = (CustomSeekBar) findViewById(R.id.seekBarMax);
		seekBarMin = (CustomSeekBar) findViewById(R.id.seekBarMin);
		map_tile_min = (ImageView) findViewById(R.id.map_tile_img_min);
		map_tile_max = (ImageView) findViewById(R.id.map_tile_img_max);
		map_tile_public_land_min = (ImageView) findViewById(R.id.map_tile_public_land_img_min);
		map_tile_public_land_max = (ImageView) findViewById(R.id.map_tile_public_land_img_max);
		map_tile_min_title = (TextView) findViewById(R.id.map_tile_min_title);
		map_tile_max_title = (TextView) findViewById(R.id.map_tile_max_title);
		
		setupMapTypeAssociatedParams();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// -100 marks a type-specific pref that was never saved. In that case the shared default
		// pref, written on every "next", is used instead, falling back to the type's own bounds.
		int zoom_min = sp.getInt(pref_min_zoom_string, -100);
		int zoom_max = sp.getInt(pref_max_zoom_string, -100);
		if(zoom_min == -100 || zoom_max == -100){
			zoom_min = sp.getInt(getString(R.string.pref_map_cache_default_min_zoom), this.zoom_min);
			zoom_max = sp.getInt(getString(R.string.pref_map_cache_default_max_zoom), this.zoom_max);
		}
		// The locals shadow the fields here; this.zoom_min and this.zoom_max are the type's
		// bounds. For example, topo allows 9-16, so a stored default of 18 becomes 16 and a stored
		// 3 becomes 9.
		if(zoom_min < this.zoom_min || zoom_min > this.zoom_max){
			zoom_min = this.zoom_min;
		}
		if(zoom_max < this.zoom_min || zoom_max > this.zoom_max){
			zoom_max = this.zoom_max;
		}
		
		((TextView)findViewById(R.id.map_title_txt)).setText(map_names[map_type]);
		// A SeekBar always starts at 0, so only the upper bound is set here. The lower bound
		// zoom_min is enforced in onProgressChanged.
		seekBarMin.setMax(this.zoom_max);
		seekBarMin.setProgress(zoom_min);
		seekBarMin.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
		seekBarMin.setOnTouchListener(sampleTileUpdater);
		
		seekBarMax.setMax(this.zoom_max);
		seekBarMax.setProgress(zoom_max);
		seekBarMax.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
		seekBarMax.setOnTouchListener(sampleTileUpdater);

		updateSliderThumbs(seekBarMin);
		updateSliderThumbs(seekBarMax);
		
		// Neither bar is touched yet, so these calls fetch tiles and estimates immediately instead
		// of queueing.
		sampleTileUpdater.updateAssociatedSampleTileAndEstimates(seekBarMin);
		sampleTileUpdater.updateAssociatedSampleTileAndEstimates(seekBarMax);
		
		updateTileLabel(seekBarMin);
		updateTileLabel(seekBarMax);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Restore map set criteria from previous in case the user has pressed 'back' and
		// rolled back changes.
		if (oldMinZoomLevels != null && oldMaxZoomLevels != null) {
			// The saved copies exist only after button4Clicked has run, so the first resume leaves
			// the bundle untouched. Returning to this screen undoes what this screen wrote into
			// the arrays.
			mapSetCriteria.putIntArray(ToolMapCacheEditMapTypes.MIN_ZOOM_LEVELS, oldMinZoomLevels);
			mapSetCriteria.putIntArray(ToolMapCacheEditMapTypes.MAX_ZOOM_LEVELS, oldMaxZoomLevels);
			// calculatePublicLandZoomLevels may have added 'p' entries to map_types as well.
			mapSetCriteria.putCharArray(ToolMapCacheEditMapTypes.MAP_TYPES, oldMapTypes);
		}
	}

	
	/**
	 * The sample point is the midpoint of corners 0 and 2, converted from microdegrees (E6) to
	 * degrees. It is computed once and reused, since rectCorners is only set in onCreate. Returns
	 * [tileX, tileY] of the tile holding that point at detailLevel.
	 */
	private int[] computeSampleTileXY(int detailLevel){
		if(sampleTileCoords == null){
			GeoPoint pointA = rectCorners[0];
			GeoPoint pointB = rectCorners[2];
			sampleTileCoords = GeodeticUtil
					.findMidpoint(new GeodeticCoordinate(pointA
							.getLatitudeE6() / 1E6, pointA.getLongitudeE6() / 1E6), new GeodeticCoordinate(
									pointB
											.getLatitudeE6() / 1E6, pointB.getLongitudeE6() / 1E6));
		}
		Pixel pixel = TileSystem.LatLongToPixelXY(sampleTileCoords.getLatitude(), sampleTileCoords.getLongitude(), detailLevel);
		return TileSystem.PixelXYToTileXY(pixel.x, pixel.y);
	}
	
	private void setupMapTypeAssociatedParams() {
		mapSetCriteria = this.getIntent().getExtras().getBundle(
				MapCacheRegionSelectActivity.EXTRA_MAPSET_CRITERIA);
		int mapTypeIdx = getIntent().getExtras().getInt(
				ToolMapCacheEditMapZoomLevels.EXTRA_MAP_TYPE_IDX);

		Parcelable[] pointsToCopy = mapSetCriteria
				.getParcelableArray(MapCacheRegionSelectActivity.BOUNDING_RECT_CORNERS);
		rectCorners = new GeoPoint[pointsToCopy.length];
		for (int i = 0; i < pointsToCopy.length; i++) {
			rectCorners[i] = (GeoPoint) pointsToCopy[i];
		}
		mapTypes = mapSetCriteria
				.getCharArray(ToolMapCacheEditMapTypes.MAP_TYPES);
		map_type_char = mapTypes[mapTypeIdx];
		// The char must be one of these five cases: map_type indexes map_names, and the pref
		// strings are used as keys in onCreate. Streets, aerial and hybrid allow zoom 1-20; topo
		// and terrain allow 9-16.
		switch (map_type_char) {
		case 's':
			map_type = MAP_TYPE_STREETS;
			zoom_min = 1;
			zoom_max = 20;
			pref_min_zoom_string = getString(R.string.pref_map_cache_s_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_s_max_zoom);
			break;
		case 'a':
			map_type = MAP_TYPE_AERIAL;
			zoom_min = 1;
			zoom_max = 20;
			pref_min_zoom_string = getString(R.string.pref_map_cache_a_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_a_max_zoom);
			break;
		case 't':
			map_type = MAP_TYPE_TOPO;
			zoom_min = 9;
			zoom_max = 16;
			pref_min_zoom_string = getString(R.string.pref_map_cache_t_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_t_max_zoom);
			break;
		case 'r':
			map_type = MAP_TYPE_TERRAIN;
			zoom_min = 9;
			zoom_max = 16;
			pref_min_zoom_string = getString(R.string.pref_map_cache_r_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_r_max_zoom);
			break;
		case 'h':
			map_type = MAP_TYPE_HYBRID;
			zoom_min = 1;
			zoom_max = 20;
			pref_min_zoom_string = getString(R.string.pref_map_cache_h_min_zoom);
			pref_max_zoom_string = getString(R.string.pref_map_cache_h_max_zoom);
			break;
		}
		// The public land overlay is signalled only by a 'p' in the last slot of map_types.
		publicLandOverlayOn = mapTypes[mapTypes.length - 1] == 'p';
	}

	/**
	 * Updates the thumb that hovers above the SeekBar/Slider drag handle.
	 * @param seekBar the seek bar in question.
	 */
	private void updateSliderThumbs(SeekBar seekBar) {
		// Renders the thumb layout offscreen into a bitmap and uses that bitmap as the thumb, so
		// the current value is drawn on the handle. A new layout and bitmap are created on every
		// progress change.
		RelativeLayout thumbRelativeLayout = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.slider_thumb, null);
		thumbRelativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT));
		TextView textView = (TextView) thumbRelativeLayout
				.findViewById(R.id.thumb_txt);
		if (seekBar == seekBarMax) {
			textView.setBackgroundResource(R.drawable.slider_max);
		} else if (seekBar == seekBarMin) {
			textView.setBackgroundResource(R.drawable.slider_min);
		}
		textView.setText(Integer.toString(seekBar.getProgress()));
		
		thumbRelativeLayout.measure(View.MeasureSpec
				.makeMeasureSpec(thumbRelativeLayout.getLayoutParams().width,
						View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(
						thumbRelativeLayout.getLayoutParams().height,
						View.MeasureSpec.UNSPECIFIED));
		thumbRelativeLayout.layout(0, 0,
				thumbRelativeLayout.getMeasuredWidth(),
				thumbRelativeLayout.getMeasuredHeight());

		Bitmap buffer = Bitmap.createBitmap(
				thumbRelativeLayout.getMeasuredWidth(),
				thumbRelativeLayout.getMeasuredHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(buffer);

		thumbRelativeLayout.draw(canvas);
		seekBar.setThumb(new BitmapDrawable(buffer));
		// Horizontal padding equal to the thumb offset keeps the thumb from being clipped at
		// either end of the track.
		seekBar
				.setPadding(seekBar.getThumbOffset(), 0, seekBar
						.getThumbOffset(), 0);
	}

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_cache);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.map_cache_edit_zoom;
	}

	@Override
	public void button4Clicked(View sender) {
		int mapTypeIdx = this.getIntent().getExtras().getInt(
				ToolMapCacheEditMapZoomLevels.EXTRA_MAP_TYPE_IDX);
		char[] mapTypes = mapSetCriteria
				.getCharArray(ToolMapCacheEditMapTypes.MAP_TYPES);
		boolean allMapTypeDetailLevelSet = false;

		// The last editable type is either the final entry or the one just before a trailing 'p'.
		// Public land never gets its own slider screen; its levels are derived in
		// calculatePublicLandZoomLevels.
		if (mapTypeIdx == mapTypes.length - 1) {
			allMapTypeDetailLevelSet = true;
		} else if (mapTypeIdx < mapTypes.length - 1) {
			if (mapTypes[mapTypeIdx + 1] == 'p') {
				allMapTypeDetailLevelSet = true;
			}
		}

		// Save off a copy of the current zoom levels so that we can restore
		// them during onResume() in case the user hits back and wants to roll
		// back changes.
		int[] minZoomLevels = mapSetCriteria
				.getIntArray(ToolMapCacheEditMapTypes.MIN_ZOOM_LEVELS);
		int[] maxZoomLevels = mapSetCriteria
				.getIntArray(ToolMapCacheEditMapTypes.MAX_ZOOM_LEVELS);
		// These are copies, not references, because the arrays taken from the bundle are modified
		// in place just below.
		oldMinZoomLevels = new int[minZoomLevels.length];
		for (int i = 0; i < minZoomLevels.length; i++) {
			oldMinZoomLevels[i] = minZoomLevels[i];
		}
		oldMaxZoomLevels = new int[minZoomLevels.length];
		for (int i = 0; i < maxZoomLevels.length; i++) {
			oldMaxZoomLevels[i] = maxZoomLevels[i];
		}
		// Never changed in place: calculatePublicLandZoomLevels puts a new array.
		oldMapTypes = mapTypes;
		
		// Record params in the bundle sent to the cache download activity.
		minZoomLevels[mapTypeIdx] = seekBarMin.getProgress();
		// This writes into the arrays held by mapSetCriteria, so every later reader of this bundle
		// sees the change until onResume puts the saved copies back.
		maxZoomLevels[mapTypeIdx] = seekBarMax.getProgress();
		
		//Save off zoom levels as preferences.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Zoom levels are saved both per map type and as shared defaults, so the next type's
		// screen starts from this range, clamped to its own bounds.
		editor.putInt(pref_min_zoom_string, seekBarMin.getProgress());
		editor.putInt(pref_max_zoom_string, seekBarMax.getProgress());
		editor.putInt(getString(R.string.pref_map_cache_default_min_zoom), seekBarMin.getProgress());
		editor.putInt(getString(R.string.pref_map_cache_default_max_zoom), seekBarMax.getProgress());
		editor.commit();
		
		if (!allMapTypeDetailLevelSet) {
			// The current map type is done, but there are some left to set, so
			// engage a new instance of the activity with an incremented index
			// to the next map type.
			Intent intent = new Intent(this,
					ToolMapCacheEditMapZoomLevels.class);
			intent.putExtra(MapCacheRegionSelectActivity.EXTRA_MAPSET_CRITERIA,
					mapSetCriteria);
			intent
					.putExtra(ToolMapCacheEditMapZoomLevels.EXTRA_MAP_TYPE_IDX,
							mapTypeIdx + 1);
			// Each map type gets its own instance of this activity, chained by index, all sharing
			// the same criteria bundle.
			this.startActivity(intent);
		} else {
			// All map type levels have been edited -- go to the download
			// summary screen.
			Intent intent = new Intent(this, ToolMapCacheDownloadSummary.class);
			//If public land is enabled, then derive the public land zoom levels
			//from the zoom ranges of the other map types.
			if(publicLandOverlayOn){
				// This must run before the bundle is put into the intent, since it rewrites the
				// min and max levels and map_types in mapSetCriteria.
				calculatePublicLandZoomLevels();
			}
			intent.putExtra(MapCacheRegionSelectActivity.EXTRA_MAPSET_CRITERIA,
					mapSetCriteria);
			this.startActivity(intent);
		}
	}
	
	/**
	 * Derives the public land zoom levels from the zoom ranges of the other
	 * map types, merging overlapping ranges, and appends one 'p' map type
	 * per resulting range to the map set criteria.
	 */
	private void calculatePublicLandZoomLevels(){
		// Every entry except the last is a map type's range, and the last entry is the single 'p'
		// placeholder, which is replaced by one 'p' per merged range. For example, ranges 1-10,
		// 5-15 and 12-20 collapse into one 'p' range 1-20. Ranges 1-5 and 9-16 stay as two 'p'
		// entries, and so do 1-5 and 6-10, because only overlapping ranges merge, not adjacent
		// ones.
		int[] minZoomLevels = mapSetCriteria
		.getIntArray(ToolMapCacheEditMapTypes.MIN_ZOOM_LEVELS);
		int[] maxZoomLevels = mapSetCriteria
				.getIntArray(ToolMapCacheEditMapTypes.MAX_ZOOM_LEVELS);
		
		ArrayList<Integer> publicLandMin = new ArrayList<Integer>();
		for (int i = 0; i < minZoomLevels.length - 1; i++) {
			publicLandMin.add(minZoomLevels[i]);
		}
		ArrayList<Integer> publicLandMax = new ArrayList<Integer>();
		for (int i = 0; i < maxZoomLevels.length - 1; i++) {
			publicLandMax.add(maxZoomLevels[i]);
		}	
		boolean checkAgain = true;
		// Repeats until a full pass makes no merge, since a widened range can come to overlap one
		// that was already checked.
		while(checkAgain){
			checkAgain = false;
			for(int i=publicLandMin.size() - 1;i > 0;i--){
				for(int j=i-1;j >= 0;j--){
					// The first branch covers range i starting inside range j: j's max is raised
					// if needed and i is dropped. The second branch covers range j starting inside
					// range i: j is widened to cover i at both ends and i is dropped. Together
					// they catch every overlapping pair.
					if( publicLandMin.get(i) <= publicLandMax.get(j) && publicLandMin.get(i) >= publicLandMin.get(j) ){
						if( publicLandMax.get(i) > publicLandMax.get(j) ){
							publicLandMax.set(j, publicLandMax.get(i));
						}
						// Removing at i and then breaking keeps the outer loop valid, because i-1
						// is still in bounds after the lists shrink by one.
						publicLandMin.remove(i);
						publicLandMax.remove(i);
						checkAgain = true;
						break;
					}else if(publicLandMin.get(j) <= publicLandMax.get(i) && publicLandMin.get(j) >= publicLandMin.get(i)){
						if(publicLandMin.get(j) > publicLandMin.get(i)){
							publicLandMin.set(j, publicLandMin.get(i));
						}
						if(publicLandMax.get(j) < publicLandMax.get(i)){
							publicLandMax.set(j, publicLandMax.get(i));
						}
						publicLandMin.remove(i);
						publicLandMax.remove(i);
						checkAgain = true;
						break;
					}
				}
			}
		}
		//Copy into a native array.
		int[] editedMinZoomLevels = new int[minZoomLevels.length - 1 + publicLandMin.size()];
		// Each array's length is the original count, minus the placeholder, plus one per merged
		// range. map_types is rebuilt below with the same count, so all three arrays stay aligned
		// by index.
		for(int i=0;i < editedMinZoomLevels.length;i++){
			if(i < minZoomLevels.length - 1){
				editedMinZoomLevels[i] = minZoomLevels[i];
			}else{
				editedMinZoomLevels[i] = publicLandMin.get(i - (minZoomLevels.length - 1));
			}
		}
		int[] editedMaxZoomLevels = new int[maxZoomLevels.length - 1 + publicLandMax.size()];
		for(int i=0;i < editedMaxZoomLevels.length;i++){
			if(i < maxZoomLevels.length - 1){
				editedMaxZoomLevels[i] = maxZoomLevels[i];
			}else{
				editedMaxZoomLevels[i] = publicLandMax.get(i - (maxZoomLevels.length - 1));
			}
		}
		
		//Re-insert the edited zoom levels.
		mapSetCriteria.putIntArray(ToolMapCacheEditMapTypes.MIN_ZOOM_LEVELS, editedMinZoomLevels);
		mapSetCriteria.putIntArray(ToolMapCacheEditMapTypes.MAX_ZOOM_LEVELS, editedMaxZoomLevels);
		
		//Edit the map_types array.
		char[] mapTypes = mapSetCriteria
		.getCharArray(ToolMapCacheEditMapTypes.MAP_TYPES);
		char[] editedMapTypes = new char[mapTypes.length - 1 + publicLandMin.size()];
		for(int i=0;i < editedMapTypes.length;i++){
			if(i < mapTypes.length - 1){
				editedMapTypes[i] = mapTypes[i];
			}else{
				editedMapTypes[i] = 'p';
			}
		}
		mapSetCriteria.putCharArray(ToolMapCacheEditMapTypes.MAP_TYPES, editedMapTypes);
	}

	/**
	 * Updates the map tile title for each seek bar.
	 * @param seekBar the input seek bar
	 */
	private void updateTileLabel(SeekBar seekBar) {
		if(seekBar == seekBarMin){
			map_tile_min_title.setText(new StringBuilder(String.valueOf(getString(R.string.min))).
					append("-").append(seekBarMin.getProgress()).toString());
		}else if(seekBar == seekBarMax){
			map_tile_max_title.setText(new StringBuilder(String.valueOf(getString(R.string.max))).
					append("-").append(seekBarMax.getProgress()).toString());
		}
	}
	
	/**
	 * Class designed to handle seek bar changes; that is, events that 
	 * occur when a seek bar's position changes.
	 */
	class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

		Context mContext = null;

		public SeekBarChangeListener(Context c) {
			mContext = c;
		}

		/**
		 * Event that occurs when the progress position of a seek bar changes.
		 */
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags are corrected. The setProgress calls below re-enter this method with
			// fromUser false, which refreshes the other bar's thumb, tile and label without
			// bouncing back. The result keeps zoom_min <= min <= max.
			if(fromUser){
				if(seekBar == seekBarMin){
					if(progress < zoom_min){
						seekBarMin.setProgress(zoom_min);
					}else{
						if(progress > seekBarMax.getProgress()){
							seekBarMax.setProgress(progress);
						}
					}
				}else if(seekBar == seekBarMax){
					if(progress < zoom_min){
						seekBarMax.setProgress(zoom_min);
					}else{
						if(progress < seekBarMin.getProgress()){
							seekBarMin.setProgress(progress);
						}
					}
				}
			}
			updateSliderThumbs(seekBar);
			sampleTileUpdater.updateAssociatedSampleTileAndEstimates(seekBar);
			updateTileLabel(seekBar);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
	
	/**
	 * Updates the sample tile for one of the two seek bars. Spins
	 * off an asynchronous fetch/load of the tile when the selected zoom
	 * level changes. 
	 */
	private class Updater implements View.OnTouchListener{
		
		private boolean seekBarMinTouched = false;
		private boolean seekBarMaxTouched = false;
		private Vector<View> seekBars = new Vector<View>();
		
		
		private RestAPISuccessFailureListener tileMinListener = new RestAPISuccessFailureListener(){
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				GetTile getTileMethod = (GetTile)successfulMethod;
				byte[] tileData = getTileMethod.getTileData();
				setSampleMinTile(getDrawableFromByteArrayUnscale(tileData), getTileMethod.getMapType() == 'p');
				// Only a base tile triggers the overlay fetch, at the same x, y and zoom. The 'p'
				// tile's own success comes back here with type 'p' and does not chain further.
				if(publicLandOverlayOn){
					if(getTileMethod.getMapType() != 'p'){
						GetTile getPublicLandTile = new GetTile(tileMinListener, getTileMethod.getTileX(), getTileMethod.getTileY(), getTileMethod.getTileZ(), 'p');
						getPublicLandTile.execute(true);
					}
				}
			}
			
			@Override
			public void onRestAPIMethodCallFailure(
					RestAPIMethod failedMethod, Exception e) {
				// A failed overlay tile just leaves the overlay image empty; only a failed base
				// tile shows the error image.
				if(((GetTile)failedMethod).getMapType() != 'p'){
					setSampleMinTile(loadBitmapDrawableUnscaled(R.drawable.maptile_error), false);
				}
			}
		};
		
		
		private RestAPISuccessFailureListener tileMaxListener = new RestAPISuccessFailureListener(){
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod successfulMethod) {
				GetTile getTileMethod = (GetTile)successfulMethod;
				byte[] tileData = getTileMethod.getTileData();
				setSampleMaxTile(getDrawableFromByteArrayUnscale(tileData), getTileMethod.getMapType() == 'p');
				if(publicLandOverlayOn){
					if(getTileMethod.getMapType() != 'p'){
						GetTile getPublicLandTile = new GetTile(tileMaxListener, getTileMethod.getTileX(), getTileMethod.getTileY(), getTileMethod.getTileZ(), 'p');
						getPublicLandTile.execute(true);
					}
				}
			}
			
			@Override
			public void onRestAPIMethodCallFailure(
					RestAPIMethod failedMethod, Exception e) {
				if(((GetTile)failedMethod).getMapType() != 'p'){
					setSampleMaxTile(loadBitmapDrawableUnscaled(R.drawable.maptile_error), false);
				}
			}
		};
		
		/**
		 * Sets the sample tile for the minimum zoom level on the UI thread.
		 * @param drawable the tile to set
		 */
		private void setSampleMinTile(final Drawable drawable, final boolean isPublicLandOverlay){
			// Posts to the UI thread because the REST callbacks are not assumed to run on it. A
			// null drawable, from undecodable data, clears the image.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(!isPublicLandOverlay){
						map_tile_min.setImageDrawable(drawable);
					}else{
						map_tile_public_land_min.setImageDrawable(drawable);
					}
				}
			});
		}
		/**
		 * Sets the sample tile for the maximum zoom level on the UI thread.
		 * @param drawable the tile to set
		 */
		private void setSampleMaxTile(final Drawable drawable, final boolean isPublicLandOverlay){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if(!isPublicLandOverlay){
						map_tile_max.setImageDrawable(drawable);
					}else{
						map_tile_public_land_max.setImageDrawable(drawable);
					}
				}
			});
		}
			
		/**
		 * Updates the sample tile and the estimates for the zoom level associated
		 * with the given seek bar. While a seek bar is being touched, the update
		 * is queued and performed when the touch is released.
		 * @param seekBar the seek bar that is associated with the tile being loaded.
		 */
		private void updateAssociatedSampleTileAndEstimates(SeekBar seekBar) {
			// While either bar is held, each bar's tile fetch is queued once in seekBars, instead
			// of sending one request per drag step. onTouch flushes the queue on ACTION_UP.
			if(seekBarMinTouched || seekBarMaxTouched){
				if(!seekBars.contains(seekBar)){
					seekBars.add(seekBar);
				}
			}else{
				reallyUpdateAssociatedSampleTile(seekBar);
				updateEstimates();
			}
		}
		
		/**
		 * see: {@link #updateAssociatedSampleTileAndEstimates(SeekBar)}
		 * @param seekBar
		 */
		private void reallyUpdateAssociatedSampleTile(SeekBar seekBar){
			if (seekBar == seekBarMin) {
				map_tile_min.setImageDrawable(loadBitmapDrawableUnscaled(R.drawable.maptile_loading));				
				// Clears the previous zoom's overlay so it is not shown on top of the loading
				// tile.
				map_tile_public_land_min.setImageDrawable(null);
				int[] tileXY = computeSampleTileXY(seekBar.getProgress());
				GetTile getTile = new GetTile(tileMinListener, tileXY[0], tileXY[1], seekBar.getProgress(), map_type_char);
				getTile.execute(true);
			} else if (seekBar == seekBarMax) {
				map_tile_max.setImageDrawable(loadBitmapDrawableUnscaled(R.drawable.maptile_loading));				
				map_tile_public_land_max.setImageDrawable(null);
				int[] tileXY = computeSampleTileXY(seekBar.getProgress());
				GetTile getTile = new GetTile(tileMaxListener, tileXY[0], tileXY[1], seekBar.getProgress(), map_type_char);
				getTile.execute(true);
			} 
		}

		/**
		 * Updates the estimated tile count and size for the current zoom levels
		 * and current map set criteria. Is executed on a separate thread so as not
		 * to tie up the UI.
		 */
		private void updateEstimates() {
			// The estimates are computed off the UI thread, and only the view updates are posted
			// back. Index 1 of each result is the size used below.
			new Thread() {
				@Override
				public void run() {
					OutdoorsApplication applicationContext = (OutdoorsApplication) ToolMapCacheEditMapZoomLevels.this
							.getApplication();
					MapPackManager mapPManager = applicationContext
							.getMapPackManager();
					if (mapPManager != null) {
						long[] otherTypesCountAndSize = mapPManager
								.getEstimatedTileCountAndSize(
										rectCorners,
										mapTypes,
										mapSetCriteria
												.getIntArray(ToolMapCacheEditMapTypes.MIN_ZOOM_LEVELS),
										mapSetCriteria
												.getIntArray(ToolMapCacheEditMapTypes.MAX_ZOOM_LEVELS));
						long[] currentTypeCountAndSize = mapPManager
								.getEstimatedTileCountAndSize(
										rectCorners,
										new char[] { map_type_char },
										new int[] { seekBarMin.getProgress() },
										new int[] { seekBarMax.getProgress() });
						final long otherTypesSize = otherTypesCountAndSize[1];
						final long currentTypeSize = currentTypeCountAndSize[1];
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								((TextView) findViewById(R.id.current_type_tile_size_label))
										.setText(new StringBuilder(
												getString(map_names[map_type]))
												.append(" ").append(
														getString(R.string.tiles))
												.toString());
								TextView currentSizeVal = ((TextView) findViewById(R.id.current_type_tile_size_value));
								// The warning threshold is 90% of free space. With 1,000,000,000
								// bytes free, a total of 900,000,000 bytes or more turns both
								// values red. If getTotalFreeMemory returns 0, every total, even
								// 0, is shown red.
								TextView totalSizeVal = (TextView) findViewById(R.id.total_tile_size_value);
								//See if the current total size reaches 9/10 of the available storage space.
								//If so, give the user a visual warning.
								if(currentTypeSize + otherTypesSize  >= (getTotalFreeMemory() * 9 / 10)){
									currentSizeVal.setTextColor(Color.RED);
									totalSizeVal.setTextColor(Color.RED);
								}else{
									currentSizeVal.setTextColor(Color.WHITE);
									totalSizeVal.setTextColor(Color.WHITE);
								}
								currentSizeVal
										.setText(getDisplaySizeForBytes(currentTypeSize));
								totalSizeVal
										.setText(getDisplaySizeForBytes(currentTypeSize
												+ otherTypesSize));
							}
						});
					}
				}
			}.start();
		}
		
		/**
		 * This method takes an input value in bytes and returns a display string to
		 * represent the value.
		 * @param byteSize input value in bytes
		 * @return string representing converted value
		 */
		private String getDisplaySizeForBytes(long byteSize){
			return Formatter.formatShortFileSize(ToolMapCacheEditMapZoomLevels.this, byteSize);
		}
		
		/**
		 * This method returns the available space on the external storage if the API level
		 * is above 7 (0 if it is not mounted); otherwise, it returns the available space
		 * of the device's data directory.
		 * @return free memory capacity as long
		 */
		private long getTotalFreeMemory(){
			File path = null;
			// API 7 and below measure the data directory. Newer levels measure external storage
			// and report 0 when it is not mounted.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1){
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					path = Environment.getExternalStorageDirectory();	
				}else{
					return 0;
				}
			}else{
				path = Environment.getDataDirectory();
			}
			
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Both values are already long, so the product does not overflow int: 250,000 blocks
			// of 4,096 bytes give 1,024,000,000.
			return (availableBlocks * blockSize);
		}
		
		/**
		 * Loads an input resource into a BitmapDrawable wrapper without
		 * density scaling, by disabling the inScaled option.
		 * @param resId resource id of the input image
		 * @return unscaled drawable
		 */
		private BitmapDrawable loadBitmapDrawableUnscaled(int resId) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			// Setting inDensity equal to inTargetDensity, together with inScaled false, keeps the
			// bitmap at its stored pixel size on every screen density.
			opts.inDensity = getResources().getDisplayMetrics().densityDpi;
			opts.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId,
					opts);
			return new BitmapDrawable(getResources(),
					bitmap);
		}

		/**
		 * Loads a given byte[] into a BitmapDrawable wrapper without
		 * density scaling, by disabling the inScaled option.
		 * @param byteArray encoded image data
		 * @return unscaled drawable, or null if the data could not be decoded
		 */
		private Drawable getDrawableFromByteArrayUnscale(byte[] byteArray) {
			// Returns null when the bytes do not decode or decoding runs out of memory, so callers
			// must accept a null drawable.
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inScaled = false;
				opts.inDensity = getResources().getDisplayMetrics().densityDpi;
				opts.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
				Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, opts);
				if (bitmap != null) {
					return new BitmapDrawable(getResources(), bitmap);
				}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(v == seekBarMin){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					seekBarMinTouched = true;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// Both bars are flushed because dragging one can move the other through
					// onProgressChanged. Estimates are recomputed only once, after both tile
					// requests.
					boolean updateEstimates = false;
					if(seekBars.contains(seekBarMin)){
						seekBars.remove(seekBarMin);
						reallyUpdateAssociatedSampleTile(seekBarMin);
						updateEstimates = true;
					}
					if(seekBars.contains(seekBarMax)){
						seekBars.remove(seekBarMax);
						reallyUpdateAssociatedSampleTile(seekBarMax);
						updateEstimates = true;
					}
					if(updateEstimates){
						updateEstimates();
					}
					seekBarMinTouched = false;
				}
			}else if(v == seekBarMax){
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					seekBarMaxTouched = true;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					boolean updateEstimates = false;
					if(seekBars.contains(seekBarMax)){
						seekBars.remove(seekBarMax);
						reallyUpdateAssociatedSampleTile(seekBarMax);
						updateEstimates = true;
					}
					if(seekBars.contains(seekBarMin)){
						seekBars.remove(seekBarMin);
						reallyUpdateAssociatedSampleTile(seekBarMin);
						updateEstimates = true;
					}
					if(updateEstimates){
						updateEstimates();
					}
					seekBarMaxTouched = false;
				}
			}
			// Returning false lets the SeekBar still handle the touch itself.
			return false;
		}
	}
}
