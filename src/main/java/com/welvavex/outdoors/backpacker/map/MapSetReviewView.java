/*
 * Map view for map set review. Its tile providers read installed map packs when the application is
 * an OutdoorsApplication, otherwise the file system tile store, and each has a downloader
 * attached. createTileProvider builds the base layer for map type 's' with loading and error
 * tiles. addTileOverlay builds another provider for a given map type and adds it as a tile overlay
 * with the given alpha. Both reuse the registerReceiver field, which is created on first need, and
 * both replace the tileProvider field with the provider they just built.
 */
package com.welvavex.outdoors.backpacker.map;

import android.content.Context;
import android.util.AttributeSet;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseApplication;
import com.welvavex.mobile.android.map.MapTileProvider;
import com.welvavex.mobile.android.map.WelvavexMapTileSource;
import com.welvavex.mobile.android.map.WelvavexMapView;
import com.welvavex.mobile.android.map.WelvavexTileDownloader;
import com.welvavex.mobile.android.map.WelvavexTileFilesystemProvider;
import com.welvavex.mobile.android.map.WelvavexTilePackProvider;
import com.welvavex.mobile.android.map.WelvavexTilesOverlay;
import com.welvavex.osm.MapTileFilesystemProvider;

import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.overlay.TilesOverlay;

public class MapSetReviewView extends WelvavexMapView {

	public MapSetReviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected MapTileProviderBase createTileProvider(
			Context context, AttributeSet attrs) {
		
		// The application must be a WelvavexBaseApplication, or this cast throws.
		WelvavexBaseApplication welvavexApp = (WelvavexBaseApplication) context
				.getApplicationContext();

		// Created only once and then shared by the file provider and downloader of every later
		// provider.
		if (registerReceiver == null) {
			registerReceiver = new SimpleRegisterReceiver(context);
		}

		MapTileFilesystemProvider fsProvider = null;

		if (welvavexApp instanceof OutdoorsApplication) {
			fsProvider = new WelvavexTilePackProvider(	
					((OutdoorsApplication)welvavexApp).getMapPackManager(),
					registerReceiver);
		}
		else
		{
			fsProvider = new WelvavexTileFilesystemProvider(registerReceiver);
		}

		// The base layer is always built with map type 's'.
		tileProvider = new MapTileProvider(new WelvavexMapTileSource('s'));
		tileProvider.setFilesystemProvider(fsProvider);
		tileProvider.setTileDownloader(new WelvavexTileDownloader(
				tileProvider, registerReceiver, false));

		// Sets the placeholder tiles in turn: loading, general error and no connection.
		tileProvider.setLoadingTile(	context
				.getResources()
				.getDrawable(
						R.drawable.maptile_loading));

		tileProvider.setErrorTile(context
				.getResources().getDrawable(
						R.drawable.maptile_error));

		tileProvider.setErrorNoConnectionTile(context
				.getResources().getDrawable(
						R.drawable.maptile_error_nc));

		return tileProvider;
	}
	
	@Override
	public TilesOverlay addTileOverlay(Context context, char mapType, int alpha) {
		if (registerReceiver == null) {
			registerReceiver = new SimpleRegisterReceiver(context);
		}
		
		WelvavexBaseApplication welvavexApp = 
			(WelvavexBaseApplication) context.getApplicationContext();

		MapTileFilesystemProvider fsProvider = null;	

		if (welvavexApp instanceof OutdoorsApplication)
		{
			fsProvider = new WelvavexTilePackProvider(	
				((OutdoorsApplication)welvavexApp).getMapPackManager(),
				registerReceiver);
		}
		else
		{
			fsProvider = new WelvavexTileFilesystemProvider(
						registerReceiver);
		}

		// The tileProvider field now points at this overlay's provider rather than the base
		// layer's.
		tileProvider = new MapTileProvider(
				new WelvavexMapTileSource(mapType));
		tileProvider.setFilesystemProvider(fsProvider);
		tileProvider.setTileDownloader(new WelvavexTileDownloader(
				tileProvider, registerReceiver, false));

		WelvavexTilesOverlay tilesOverlay = new WelvavexTilesOverlay(tileProvider,
				context);
		this.getOverlays().add(tilesOverlay);
		// The alpha is applied to the overlay after it has been added to the map's overlays.
		tilesOverlay.setAlpha(alpha);
		return tilesOverlay;
	}
}
