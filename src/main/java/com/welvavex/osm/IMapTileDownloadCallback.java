package com.welvavex.osm;

import org.osmdroid.tileprovider.MapTile;

/**
 * MapTileDownloader calls this from its own worker threads, not from the thread that asked for the
 * tile.
 */
public interface IMapTileDownloadCallback {

	/**
	 * Called when map tile data (in byte array) is available.
	 * 
	 * The MapTileDownloader instance calls this method for each MapTile it successfully downloads.
	 * 
	 * @param aMapTile requested map tile
	 * @param aData map tile data
	 * @param aCacheable Indicates whether the data can be cached or not.
	 */
	public void mapTileDataAvailable(MapTile aMapTile, byte[] aData, boolean aCacheable);
	
}
