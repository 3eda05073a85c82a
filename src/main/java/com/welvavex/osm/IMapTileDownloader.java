package com.welvavex.osm;

import org.osmdroid.tileprovider.MapTile;

public interface IMapTileDownloader {

	/**
	 * Queue the given MapTile for download
	 * 
	 * @param aMapTile
	 */
	public void loadMapTile(MapTile aMapTile);

	/**
	 * Releases all resources held by the instance and removes any connection monitors currently installed.
	 */
	public void detach();

	/**
	 * Enables tile download.
	 * 
	 * @see #disableTileDownload()
	 */
	public void enableTileDownload();

	/**
	 * Disables tile download until it is re-enabled using {@link #enableTileDownload()}.
	 */
	public void disableTileDownload();

	/**
	 * Checks whether downloaded tiles may be stored in the persistent cache.
	 * @return true if caching is enabled, false otherwise.
	 */
	public boolean isPersistentCacheEnabled();

	/**
	 * Last known network state. MapTileDownloader drops tiles it dequeues while this is false
	 * instead of retrying them, so they must be requested again.
	 */
	public boolean isConnected();
}
