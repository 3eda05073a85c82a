/*
 * Shows the estimated tile count and size of a map pack the user has just configured, and lets the
 * user save the criteria or start the download. updateValues unpacks the criteria bundle built by
 * the earlier wizard screens into bounding corners, parallel type and zoom arrays, and the shared
 * show flags. It then asks mpManager for the tile count and byte size. Both actions are refused
 * above 200 MB. Otherwise the work runs on a new thread while the screen returns to the map cache
 * list, clearing any activities above it in the task.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;

import com.welvavex.outdoors.backpacker.map.MapCacheRegionSelectActivity;
import org.osmdroid.util.GeoPoint;

/**
 * Allows the user to get map pack or just save criteria
 * 
 */
public class ToolMapCacheDownloadSummary extends ToolMapCacheCommon
{
	/**
	 * Corners of the selected region, copied from the criteria bundle's parcelables.
	 */
	private GeoPoint[] boundingRect;
	/**
	 * Parallel arrays: index i holds one map type letter together with that type's minimum and
	 * maximum zoom.
	 */
	private char[]	mapTypes ;
	private int[]	minZoomLevels ;
	private int[]	maxZoomLevels ;
	private Bundle mapSetCriteria;

	@Override
	protected int utilViewLayout()
	{
		return R.layout.map_cache_download_summary;
	}

	@Override
	protected void getExtras(Bundle extras)
	{
		
		
	
	}	
	

	@Override
	protected void updateValues()
	{
		// The criteria arrive as a nested bundle, so getExtras has nothing to read. The intent
		// must carry this bundle before the summary can be computed.
		mapSetCriteria = getIntent().getExtras().getBundle(MapCacheRegionSelectActivity.EXTRA_MAPSET_CRITERIA);

		mapSetName = mapSetCriteria.getString(ToolMapCacheEditMapTypes.MAP_SET_NAME);
		mapTypes = mapSetCriteria.getCharArray(ToolMapCacheEditMapTypes.MAP_TYPES);
		minZoomLevels = mapSetCriteria.getIntArray(ToolMapCacheEditMapTypes.MIN_ZOOM_LEVELS);
		maxZoomLevels = mapSetCriteria.getIntArray(ToolMapCacheEditMapTypes.MAX_ZOOM_LEVELS);
		Parcelable[] corners = mapSetCriteria.getParcelableArray(MapCacheRegionSelectActivity.BOUNDING_RECT_CORNERS);
		
		boundingRect = new GeoPoint[corners.length];
		
		for(int i = 0; i < corners.length; i++)
		{
			// Each element is cast on its own because the bundle returns a Parcelable[], which
			// cannot be cast to GeoPoint[] as a whole.
			boundingRect[i] = (GeoPoint) corners[i];
		}
		
		for(int i = 0; i < mapTypes.length; i++)
		{
			switch(mapTypes[i])
			{
			case 's':
				showStreets = true;
				streetsZoomMin = minZoomLevels[i];
				streetsZoomMax = maxZoomLevels[i];
				break;
			case 't':
				showTopo = true;
				topoZoomMin = minZoomLevels[i];
				topoZoomMax = maxZoomLevels[i];
				break;
			case 'h':
				showHybrid = true;
				hybridZoomMin = minZoomLevels[i];
				hybridZoomMax = maxZoomLevels[i];
				break;
			case 'a':
				showAerial = true;
				aerialZoomMin = minZoomLevels[i];
				aerialZoomMax = maxZoomLevels[i];
				break;
			case 'r':
				showTerrain = true;
				terrainZoomMin = minZoomLevels[i];
				terrainZoomMax = maxZoomLevels[i];
				break;
			case 'p':
				showPublic = true;
				break;
			}
		}
	
		// retVal[0] is the tile count and retVal[1] the byte size; together they drive the summary
		// text, the size limit checks and the Wi-Fi notice.
		long[] retVal = mpManager.getActualTileCountAndSize(boundingRect, mapTypes, minZoomLevels, maxZoomLevels);

		mapTilesCount = retVal[0];
		currentSize = retVal[1];
	}

	protected void updateTilesCount()
	{
		
	}

	@Override
	protected void setupToolbarButtons()
	{
		button2.setBackgroundResource(R.drawable.button_save);
		button2.setVisibility(View.VISIBLE);

		button3.setBackgroundResource(R.drawable.button_download);
		button3.setVisibility(View.VISIBLE);

	}

	@Override
	public void button2Clicked(View sender)
	{
		
		// This must match the "200 MB" text and the same check in button3Clicked.
		if(currentSize<=200 * MB_IN_BYTES)
		{
		// save the map pack criteria in the background
		new Thread()
		{
			public void run()
			{
				// Runs off the UI thread, and the screen navigates away without waiting for it to
				// finish.
				mpManager.createMapPack(mapSetName, -1, boundingRect, mapTypes, minZoomLevels, maxZoomLevels);
			}
			
		}.start();
		
		Intent i = new Intent(ToolMapCacheDownloadSummary.this, ToolMapCache.class);
		// CLEAR_TOP brings back an existing map cache screen and finishes the activities above it
		// in the task.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(i);
    	
		}else{
    		// The limit is passed into the format string as text. For example, a 250 MB estimate
    		// is refused with a message naming "200 MB".
    		String sizeLimitInfoMsg = String.format(
    				getResources().getString(R.string.map_pack_size_limit_exceeded_msg), "200 MB");
    		Toast.makeText(
    				this,
    				sizeLimitInfoMsg, Toast.LENGTH_SHORT).show();
    	  }

	}

	@Override
	public void button3Clicked(View sender)
	{
		
		// Same ceiling as the save action, and the comparison is inclusive, so an estimate of
		// exactly 200 MB still passes.
		if(currentSize<=200 * MB_IN_BYTES)
		{
		new Thread()
		{
			public void run()
			{
				// Downloads on a background thread, again without blocking the navigation below.
				mpManager.getMapPack(mapSetName, boundingRect, mapTypes, minZoomLevels, maxZoomLevels);
			} 			
			
		}.start();
		
	
			Intent i = new Intent(ToolMapCacheDownloadSummary.this, ToolMapCache.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	startActivity(i);
	    	
		}else{
			String sizeLimitInfoMsg = String.format(
					getResources().getString(R.string.map_pack_size_limit_exceeded_msg), "200 MB");
			Toast.makeText(
    				this,
    				sizeLimitInfoMsg, Toast.LENGTH_SHORT).show();
	    	    }
		

	}
	
	@Override
	protected void setupViews()
	{	
		
		TextView summaryTxt = (TextView) findViewById(R.id.download_summaryTxt);
		TextView hintLbl = (TextView) findViewById(R.id.download_hintLbl);
		
		
		summaryTxt.setText(getSummaryText());
		
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		
		// The notice stays hidden below that size or while Wi-Fi is enabled.
		if(currentSize > TEN_MB_IN_BYTES /*Starting giving info to the user for wifi > 10mb*/
					&& wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED){
			
			//show wifi notice
			findViewById(R.id.download_wifi_notice).setVisibility(View.VISIBLE);
			
		}
		
		hintLbl.setText(getString(R.string.download_cache_hint));
		
	}

	@Override
	protected void customUpdateView()
	{
		TextView summaryTxt = (TextView) findViewById(R.id.download_summaryTxt);
		summaryTxt.setText(getSummaryText());
	}

	
	private String getSummaryText()
	{
		String retVal = getCommonSummaryText();

		retVal += "Map Tiles: " + mapTilesCount + "\n";

		// The size comes from the count and size query, not from bytes already stored, hence the
		// "(Estimated)" label.
		retVal += "Total Size: " + getDisplaySizeForBytes(currentSize) + " (Estimated)";

		return retVal;
	}

	@Override
	protected void purgeAction()
	{
		//do nothing
	}
	
	

}
