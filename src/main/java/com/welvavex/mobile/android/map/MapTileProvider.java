/*
 * Serves map tile drawables from an in-memory LRU cache and fills misses from a filesystem
 * provider, then from a downloader. getMapTile wraps each tile with the current map type and asks
 * the cache for its status. On a miss it reads the tile from disk, or it registers a loading or
 * no-connection placeholder and asks the downloader to fetch the tile. Fetched bytes come back
 * through mapTileDataAvailable, which may save them to disk on a new thread, decodes them and
 * signals mTileRequestCompleteHandler. forceClear empties the cache but keeps its placeholder
 * drawables.
 */
package com.welvavex.mobile.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welvavex.osm.IMapTileDownloadCallback;
import com.welvavex.osm.IMapTileDownloader;
import com.welvavex.osm.IMapTileFilesystemProvider;
import com.welvavex.osm.LRUMapTileCache;

import org.osmdroid.tileprovider.BitmapOutOfMemoryException;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;

public class MapTileProvider extends MapTileProviderBase implements IMapTileDownloadCallback {

	/**
	 * Set to null while forceClear runs, so getMapTile and mapTileDataAvailable copy it into a
	 * local before using it.
	 */
	private LRUMapTileCache tileCache = new LRUMapTileCache(CACHE_MAPTILECOUNT_DEFAULT);
	private IMapTileDownloader tileLoader;
	private IMapTileFilesystemProvider fileSystem;

	/**
	 * -1 means no map set is chosen, and getMapTile then calls the one-argument getDrawable.
	 */
	private long packId = -1;


	public MapTileProvider(ITileSource pTileSource) {
		super(pTileSource);
	}

	public void setMapType(char mapType) {
		// getMapTile casts the tile source back to WelvavexMapTileSource to read this map type, so
		// tiles requested afterwards use it.
		setTileSource(new WelvavexMapTileSource(mapType));
	}

	public void setMapSetToUse(long packId) {
		this.packId = packId;
	}

	public void setFilesystemProvider(IMapTileFilesystemProvider fs) {
		// The old provider is detached before the new one is stored; with null there is no
		// filesystem, so getMapTile skips disk reads.
		if(fileSystem != null)
			fileSystem.detach();
		fileSystem = fs;
	}

	public IMapTileFilesystemProvider getFilesystemProvider() {
		return fileSystem;
	}

	public void setTileDownloader(IMapTileDownloader loader) {
		// Same hand-over as for the filesystem; with no downloader, a miss that is not found on
		// disk becomes an error tile.
		if(tileLoader != null)
			tileLoader.detach();
		tileLoader = loader;

	}

	public IMapTileDownloader getTileDownloader() {
		return tileLoader;
	}

	/**
	 * While the tile is loading we draw it
	 */
	public void setLoadingTile(Drawable loadingTile) {
		tileCache.setLoadingTile(loadingTile);
	}

	/**
	 * When the tile is in error we draw it
	 */
	public void setErrorTile(Drawable errorTile) {
		tileCache.setErrorTile(errorTile);
	}

	/**
	 * When the tile is in error we draw it
	 */
	public void setErrorNoConnectionTile(Drawable errorTileNC) {
		tileCache.setErrorNoConnectionTile(errorTileNC);
	}

	@Override
	public Drawable getMapTile(MapTile tile) {
		Drawable tileDrawable = null;
		// forceClear sets tileCache to null while it clears the cache, and requests made during
		// that time get null. The local copy keeps the field being nulled by another thread from
		// changing the cache in the middle of this call, as in mapTileDataAvailable.
		final LRUMapTileCache tileCache = this.tileCache;
		if (tileCache == null)
			return null;
		// Fails with ClassCastException unless the tile source is a WelvavexMapTileSource. The
		// wrapper carries the current map type.
		WelvavexMapTile mapTile = new WelvavexMapTile(tile, ((WelvavexMapTileSource) getTileSource()).getMapType());
		// When this yields nothing, the status switch below decides what to draw and whether to
		// read or fetch the tile.
		tileDrawable = tileCache.quickGetMapTile(mapTile);
		if (tileDrawable == null) {
			int tileStatus = tileCache.getTileStatus(mapTile);
			switch (tileStatus) {
			case LRUMapTileCache.TILE_NOT_FOUND: // not in the cache
				if (fileSystem != null && fileSystem.isReadable()) {
					Drawable tileFileDrawable=null;
				try {
					// With a map set chosen, the filesystem is asked for the tile within that set.
					if (packId != -1) {
						tileFileDrawable = fileSystem.getDrawable(mapTile,
								packId);
					} else {
						tileFileDrawable = fileSystem.getDrawable(mapTile);
					}
				} catch (BitmapOutOfMemoryException bex) {
					// Decoding ran out of memory, so the whole cache is cleared and null is
					// returned for this tile without registering any status; the next call starts
					// over.
					forceClear();
					break;
				}
					// A null from disk falls through to the downloader branch below.
					if (tileFileDrawable != null) {
						tileCache.putTile(mapTile, tileFileDrawable);
						tileDrawable = tileFileDrawable;
						break;
					}
				}
				if (tileLoader != null) {
					// The placeholder depends on connectivity, but the download is requested
					// either way.
					if (tileLoader.isConnected()) {
						tileCache.registerLoadingTile(mapTile);
						tileDrawable = tileCache.getLoadingTile();
					} else {
						tileCache.registerErrorNoConnectionTile(mapTile);
						tileDrawable = tileCache.getErrorNoConnectionTile();
					}
					tileLoader.loadMapTile(mapTile);
					break;
				}
				// no downloader: the tile is in error
				tileCache.registerErrorTile(mapTile);
				tileDrawable = tileCache.getErrorTile();
				break;
			case LRUMapTileCache.TILE_ERROR: // error
				tileCache.registerErrorTile(mapTile);
				tileDrawable = tileCache.getErrorTile();
				break;
			case LRUMapTileCache.TILE_ERROR_NO_CONNECTION: // error, no connection
				// A tile marked as failing for lack of connection is retried once the downloader
				// reports a connection; until then it keeps the no-connection placeholder.
				if (tileLoader.isConnected()) {
					tileCache.registerLoadingTile(mapTile);
					tileDrawable = tileCache.getLoadingTile();
					tileLoader.loadMapTile(mapTile);
				} else {
					tileCache.registerErrorNoConnectionTile(mapTile);
					tileDrawable = tileCache.getErrorNoConnectionTile();
				}
				break;
			case LRUMapTileCache.TILE_FOUND: // in the cache
				tileDrawable = tileCache.getMapTile(mapTile);
				break;
			case LRUMapTileCache.TILE_LOADING: // loading
				// While a tile is loading, every call passes the request to the downloader again
				// and returns the loading placeholder.
				if (tileLoader != null) {
					tileLoader.loadMapTile(mapTile);
				}
				tileCache.registerLoadingTile(mapTile);
				tileDrawable = tileCache.getLoadingTile();
				break;
			}
		}
		return tileDrawable;
	}

	/**
	 * Keeps the three placeholder drawables across the clear. The field is null meanwhile, so
	 * concurrent getMapTile calls return null and mapTileDataAvailable skips its work. The same
	 * cache object is then put back with its placeholders restored.
	 */
	public synchronized void forceClear() {
		if (tileCache != null) {
			Drawable errorTile = tileCache.getErrorTile();
			Drawable errorNoConnectionTile = tileCache.getErrorNoConnectionTile();
			Drawable loadingTile = tileCache.getLoadingTile();
			LRUMapTileCache tempTileCache = tileCache;
			tileCache = null;
			tempTileCache.clear();
			// Asks the VM to collect garbage and run finalizers before the cache is reused.
			System.gc();
			System.runFinalization();
			System.gc();
			tempTileCache.setErrorTile(errorTile);
			tempTileCache.setErrorNoConnectionTile(errorNoConnectionTile);
			tempTileCache.setLoadingTile(loadingTile);
			tileCache = tempTileCache;
		}
	}
	/**
	 * Detach this provider from its filesystem and downloader objects
	 */
	@Override
	public void detach() {
		// detach filesystem and tile downloader
		if (tileLoader != null) {
			tileLoader.detach();
			tileLoader = null;
		}
		if (fileSystem != null) {
			fileSystem.detach();
			fileSystem = null;
		}
		// Clears the cached drawables; the cache object itself stays in place for later use.
		forceClear();
	}

	@Override
	public void ensureCapacity(int aCapacity) {
		// Skipped while forceClear has the field set to null.
		if (tileCache != null)
			tileCache.ensureCapacity(aCapacity);
	}

	/**
	 * Decodes raw downloaded image bytes. Bytes that are not a decodable image give null, and an
	 * OutOfMemoryError becomes BitmapOutOfMemoryException, which mapTileDataAvailable answers with
	 * forceClear.
	 */
	protected Drawable decodeTileData(final byte[] aData)
			throws BitmapOutOfMemoryException {
		Drawable tileDrawable;
		try {
			final Bitmap bitmap = BitmapFactory.decodeByteArray(aData, 0,
					aData.length);
			tileDrawable = (bitmap != null ? new BitmapDrawable(bitmap) : null);
		} catch (OutOfMemoryError e) {
			throw new BitmapOutOfMemoryException();
		}
		return tileDrawable;
	}

	@Override
	public void mapTileDataAvailable(final MapTile tile,final byte[] aData,boolean aCacheable) {
		final LRUMapTileCache myTileCache = tileCache;
		if (myTileCache != null) {
			// Empty or missing data marks the tile as an error and still sends MAPTILE_SUCCESS_ID
			// to the handler.
			if (aData == null || aData.length == 0) {
				myTileCache.registerErrorTile(tile);
				mTileRequestCompleteHandler.sendEmptyMessage(MapTile.MAPTILE_SUCCESS_ID);
			} else {
				// Each cacheable tile is saved on its own new thread; failures there are only
				// printed, and the in-memory steps below do not wait for the save.
				if (aCacheable && fileSystem != null && fileSystem.isWritable()) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							try {
								fileSystem.saveFile(tile, aData);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						};
					});
					t.start();
				}
				// Decoding happens only while the cache still has an entry for the tile; otherwise
				// the bytes are dropped, apart from the disk save.
				if (myTileCache.containsTile(tile)) {
					Drawable tileDrawable = null;
					try {
						tileDrawable = decodeTileData(aData);
					} catch (BitmapOutOfMemoryException e1) {
						forceClear();
					}
					if (tileDrawable != null) {
						myTileCache.putTile(tile, tileDrawable);
						mTileRequestCompleteHandler.sendEmptyMessage(MapTile.MAPTILE_SUCCESS_ID);
					} else {
						// A tile that could not be decoded, or one lost to an out-of-memory clear,
						// is removed from the cache and no completion message is sent.
						myTileCache.remove(tile);
					}
				}
				// A null field means forceClear is running during this call, so the local cache,
				// which may have just taken the new tile, is cleared as well.
				if (tileCache == null) {
					myTileCache.clear();
				}
			}
		}
	}

	@Override
	public void setUseDataConnection(final boolean aMode) {
	}

	@Override
	public boolean useDataConnection() {
		// Always false; setUseDataConnection above ignores its argument.
		return false;
	}

	@Override
	public int getMaximumZoomLevel() {
		// Without a tile source the zoom range is inverted, with a maximum of 0 and a minimum of
		// 22.
		return getTileSource() != null ? getTileSource().getMaximumZoomLevel() : 0;
	}

	@Override
	public int getMinimumZoomLevel() {
		return getTileSource() != null ? getTileSource().getMinimumZoomLevel() : 22;
	}
}
