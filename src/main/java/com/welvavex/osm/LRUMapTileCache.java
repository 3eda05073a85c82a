package com.welvavex.osm;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.osmdroid.tileprovider.MapTile;

/**
 * Least Recently Used Tile Cache for Map Tiles.
 * LRU means, most recently used tiles are not removed from the cache when the maximum size of the cache is hit but the oldest tiles are kicked out.
 */
public class LRUMapTileCache extends LinkedHashMap<MapTile, Drawable> {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Capacity of the cache.
	 */
	private int capacity;

	/**
	 * Loading image
	 */
	private Drawable loadingTile;
	
	/**
	 * Error image
	 */
	private Drawable errorTile;
	
	/**
	 * Error image for tiles failed to load because device is not connected.
	 */
	private Drawable errorTileNoConnection;
	
	/**
	 * Collection that holds source-based map tiles that are currently in a loading state
	 */
	private final HashSet<MapTile> loadingTiles = new HashSet<MapTile> (10);

	/**
	 * Collection that holds source-based map tiles that have failed to load
	 */
	private final HashSet<MapTile> errorTiles = new HashSet<MapTile> (10);
	
	/**
	 * Collection that holds source-based map tiles that have failed to load because device is not connected to a network.
	 */
	private final HashSet<MapTile> errorTilesNoConnection = new HashSet<MapTile> (10);
	
	public static final int TILE_NOT_FOUND = 0;
	public static final int TILE_FOUND = 1;
	public static final int TILE_LOADING = 2;
	public static final int TILE_ERROR = 3;
	public static final int TILE_ERROR_NO_CONNECTION = 4;

	/**
	 * Create the cache
	 * @param aCapacity
	 */
	public LRUMapTileCache(int aCapacity) {
		// The third argument makes the map access-ordered, so get() moves a tile to the most
		// recent end and eviction takes the least recently read. The low 0.1 load factor keeps
		// buckets sparse at the cost of memory.
		super(aCapacity + 2, 0.1f, true);
		capacity = aCapacity;
	}

	public synchronized boolean containsTile(MapTile aTile) {
		// A tile in any status set counts as present even when no Drawable is stored for it.
		return loadingTiles.contains(aTile) || errorTiles.contains(aTile) || errorTilesNoConnection.contains(aTile)	? true : containsKey(aTile);
	}

	/**
	 * 
	 * @param aTile
	 * @return one of the following values: TILE_NOT_FOUND, TILE_FOUND, TILE_LOADING, TILE_ERROR, TILE_ERROR_NO_CONNECTION.
	 */
	public synchronized int getTileStatus(MapTile aTile) {
		// Status sets are checked before the map. containsKey, unlike get, does not change the
		// access order.
		return loadingTiles.contains(aTile) ? TILE_LOADING
				: errorTiles.contains(aTile) ? TILE_ERROR
				: errorTilesNoConnection.contains(aTile) ? TILE_ERROR_NO_CONNECTION
				: super.containsKey(aTile) ? TILE_FOUND
				: TILE_NOT_FOUND;
	}

	public void setErrorTile(Drawable aDrawable) {
		errorTile = aDrawable;
	}

	public void setLoadingTile(Drawable aDrawable) {
		loadingTile = aDrawable;
	}
	
	public void setErrorNoConnectionTile(Drawable aDrawable) {
		errorTileNoConnection = aDrawable;
	}
	
	public Drawable getErrorTile() {
		return errorTile;
	}
	
	public Drawable getLoadingTile() {
		return loadingTile;
	}
	
	public Drawable getErrorNoConnectionTile() {
		return errorTileNoConnection;
	}
	
	/**
	 * The three register methods keep a tile in at most one status set. A Drawable already stored
	 * stays in the map but is hidden by getMapTile until putTile clears the status.
	 */
	public synchronized void registerErrorTile(MapTile aTile) {
		errorTiles.add(aTile);
		loadingTiles.remove(aTile); 
		errorTilesNoConnection.remove(aTile);
	}
	
	public synchronized void registerLoadingTile(MapTile aTile) {
		loadingTiles.add(aTile);
		errorTiles.remove(aTile);
		errorTilesNoConnection.remove(aTile);
	}
	
	public synchronized void registerErrorNoConnectionTile(MapTile aTile) {
		errorTilesNoConnection.add(aTile);
		loadingTiles.remove(aTile);
		errorTiles.remove(aTile);
	}

	/**
	 * Returns the map tile (Drawable object) pointed by the given key.
	 * @param aTile
	 * @return the map tile (Drawable object) pointed by the given key; null if it does not exists.
	 */
	public Drawable quickGetMapTile(MapTile aTile) {
		// Unlike getMapTile, this ignores the status sets and is not synchronized. get() still
		// marks the tile most recently used.
		return get(aTile);
	}

	/**
	 * Returns the map tile (Drawable object) pointed by the given key.
	 * @param aTile
	 * @return the map tile (Drawable object) pointed by the given key; null if it does not exists.
	 */
	public synchronized Drawable getMapTile(MapTile aTile) {
		// Placeholders win over any stored tile. They are null until their setters run, and again
		// after clear().
		return loadingTiles.contains(aTile) ? loadingTile
				: errorTiles.contains(aTile) ? errorTile
				: errorTilesNoConnection.contains(aTile) ? errorTileNoConnection
				: get(aTile);
	}

	public synchronized void putTile(MapTile aTile, Drawable aDrawable) {
		// A null drawable is ignored and leaves the tile's loading or error status unchanged.
		if (aDrawable != null) {
			put(aTile, aDrawable);
			errorTiles.remove(aTile);
			loadingTiles.remove(aTile);
			errorTilesNoConnection.remove(aTile);
		}
	}

	public void ensureCapacity(int aCapacity) {
		// Capacity only grows. A smaller value is ignored.
		if (aCapacity > capacity) {
			capacity = aCapacity;
		}
	}

	/**
	 * To prevent memory leaks, it may be prudent to explicitly recycle the underlying Bitmap object, and remove the "drawable" cache entry, unlike the regular java objects which get garbage collected, bitmaps often dont
	 * @param aKey
	 * @return the removed Drawable, or null if there was none
	 */
	@Override
	public Drawable remove (Object aKey) {
		// Removing a tile also clears its status and recycles its Bitmap, so the returned
		// Drawable, or any copy held elsewhere, must not be drawn again.
		Drawable d = super.remove(aKey);
		errorTiles.remove(aKey);
		errorTilesNoConnection.remove(aKey);
		loadingTiles.remove(aKey);
		recycleBitmap(d);
		return d;
	}

	/**
	 * Removes all mappings from this cache.
	 */
	@Override
	public void clear() {
		//make a copy so no concurrency exception occurs
		HashSet<MapTile> keys = new HashSet<MapTile> (keySet());
		for (MapTile aTile : keys) {
			remove(aTile);
		}
		super.clear();
		loadingTiles.clear();
		errorTiles.clear();
		errorTilesNoConnection.clear();
		// Placeholders are dropped too. Set them again before reusing the cache, or getMapTile
		// returns null for loading and failed tiles.
		loadingTile = null;
		errorTile = null;
		errorTileNoConnection = null;
	}

	/**
	 * Stable recycling of bitmaps
	 * @param pDrawable
	 */
	private final void recycleBitmap(Drawable pDrawable) {
		if (pDrawable != null && pDrawable instanceof BitmapDrawable) {
			Bitmap pBitmap = ((BitmapDrawable) pDrawable).getBitmap();
			if (pBitmap != null) {
				pBitmap.recycle();
			}
		}
	}

	/**
	 * Kick out the oldest entry in the cache
	 * @param aEldest
	 */
	@Override
	protected boolean removeEldestEntry(Map.Entry<MapTile, Drawable> aEldest) {
		// Evicts through the overridden remove() so the bitmap is recycled. It then returns false
		// because the entry is already gone. With capacity 10, the 11th insert evicts the least
		// recently accessed tile.
		if (size() > capacity) {
			remove(aEldest.getKey());
		}
		return false;
	}  

}
