package com.welvavex.mobile.android.map;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.osm.MapTileFilesystemProvider;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * osmdroid map view whose tiles come through MapTileProvider: memory cache, tile files (map packs
 * with an OutdoorsApplication) and GetTile downloads.
 */
public class WelvavexMapView extends MapView {

	protected IRegisterReceiver registerReceiver;
	protected MapTileProvider tileProvider;

	/**
	 * Provider of the base layer. osmdroid 3.0.10 takes its provider in the constructor, before
	 * createTileProvider can run, so the base layer is put in as the tiles overlay afterwards.
	 */
	private MapTileProviderBase baseTileProvider;

	public WelvavexMapView(Context context, AttributeSet attrs) {
		super(context, 256, new DefaultResourceProxyImpl(context), new MapTileProvider(new WelvavexMapTileSource('s')), null, attrs);
		baseTileProvider = createTileProvider(context, attrs);
		baseTileProvider.setTileRequestCompleteHandler(getTileRequestCompleteHandler());
		getOverlayManager().setTilesOverlay(new TilesOverlay(baseTileProvider, getResourceProxy()));
	}

	protected MapTileProviderBase createTileProvider(Context context, AttributeSet attrs) {
		tileProvider = newTileProvider(context, 's');
		return tileProvider;
	}

	/**
	 * Adds a layer of another map type (e.g. public land) drawn with the alpha over the base layer.
	 */
	public TilesOverlay addTileOverlay(Context context, char mapType, int alpha) {
		tileProvider = newTileProvider(context, mapType);
		tileProvider.setTileRequestCompleteHandler(getTileRequestCompleteHandler());
		WelvavexTilesOverlay tilesOverlay = new WelvavexTilesOverlay(tileProvider, context);
		tilesOverlay.setAlpha(alpha);
		getOverlays().add(tilesOverlay);
		return tilesOverlay;
	}

	private MapTileProvider newTileProvider(Context context, char mapType) {
		if (registerReceiver == null) {
			registerReceiver = new SimpleRegisterReceiver(context);
		}
		MapTileFilesystemProvider fsProvider;
		if (context.getApplicationContext() instanceof OutdoorsApplication) {
			fsProvider = new WelvavexTilePackProvider(((OutdoorsApplication) context.getApplicationContext()).getMapPackManager(), registerReceiver);
		} else {
			fsProvider = new WelvavexTileFilesystemProvider(registerReceiver);
		}
		MapTileProvider provider = new MapTileProvider(new WelvavexMapTileSource(mapType));
		provider.setFilesystemProvider(fsProvider);
		provider.setTileDownloader(new WelvavexTileDownloader(provider, registerReceiver));
		Resources res = context.getResources();
		provider.setLoadingTile(res.getDrawable(R.drawable.maptile_loading));
		provider.setErrorTile(res.getDrawable(R.drawable.maptile_error));
		provider.setErrorNoConnectionTile(res.getDrawable(R.drawable.maptile_error_nc));
		return provider;
	}

	/**
	 * The base layer's provider (the one createTileProvider made).
	 */
	@Override
	public MapTileProviderBase getTileProvider() {
		return baseTileProvider;
	}

	public void setMapType(char mapType) {
		baseTileProvider.setTileSource(new WelvavexMapTileSource(mapType));
		invalidate();
	}

	/**
	 * Base layer tiles are looked up in that map pack first.
	 */
	public void setMapSetToUse(long packId) {
		((MapTileProvider) baseTileProvider).setMapSetToUse(packId);
		invalidate();
	}
}
