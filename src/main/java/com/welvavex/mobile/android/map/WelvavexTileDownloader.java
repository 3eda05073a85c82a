/*
 * Fetches tile bytes from the service with a GetTile request for the MapTileDownloader base class
 * and copies the response headers into the table it is given. Tiles must be WelvavexMapTile
 * instances, since the map type is read by cast.
 */
package com.welvavex.mobile.android.map;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.osm.IMapTileDownloadCallback;
import com.welvavex.osm.MapTileDownloader;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;

import java.util.Hashtable;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;

public class WelvavexTileDownloader extends MapTileDownloader {
	/**
	 * Combined with the global caching setting in isPersistentCacheEnabled; only the
	 * three-argument constructor can turn it off.
	 */
	private boolean cache = true;
	public WelvavexTileDownloader(IMapTileDownloadCallback aCallback, IRegisterReceiver aRegisterReceiver) {
		super(aCallback, aRegisterReceiver);
	}
    public WelvavexTileDownloader(IMapTileDownloadCallback aCallback, IRegisterReceiver aRegisterReceiver, boolean cache) {
        super(aCallback, aRegisterReceiver);
        this.cache = cache;
    }
	@Override
	protected String threadGroupName() {
		return ConfigurationManager.applicationName.get();
	}
	@Override
	protected byte[] getMapTileData (final MapTile aTile, final Hashtable<String,String> headers) throws InvalidCredentialsException, WelvavexException {
		TileSystem.getMapTypeString(((WelvavexMapTile)aTile).getType());
		// Zoom is clamped to at least 1, so a zoom 0 tile is requested at zoom 1, matching the
		// quadkeys that the filesystem provider builds.
		return getMapTileData(aTile.getX(), aTile.getY(), Math.max(aTile.getZoomLevel(), 1), ((WelvavexMapTile)aTile).getType(), headers);
	}
	@Override
	public boolean isPersistentCacheEnabled() {
		return ConfigurationManager.Maps.cachingEnabled.get()&&(cache);
	}
	private byte[] getMapTileData(int x, int y, int zoomLevel, char mapType, Hashtable<String,String> headers) throws InvalidCredentialsException, WelvavexException {
		GetTile getTile = new GetTile(null, x, y, zoomLevel, mapType);
		getTile.execute(false);
		// headers must not be null; the response headers are merged in after execute, overwriting
		// entries with the same name.
		headers.putAll(getTile.getResponseHeaders());
		return getTile.getTileData();
	}
}
