/*
 * Queues tiles requested through loadMapTile and runs up to three worker threads that fetch them.
 * Each worker moves the next pending tile into the active set, gets its bytes from the subclass's
 * getMapTileData and passes them to the callback with a cacheable flag. A receiver registered in
 * the constructor recomputes the connected flag on Wi-Fi or connectivity broadcasts. While
 * disconnected or disabled, workers drop tiles without fetching them. detach unregisters the
 * receiver and clears the thread group, so loadMapTile must not be called after it.
 */
package com.welvavex.osm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.WelvavexNetworkException;
import com.welvavex.mobile.exceptions.InvalidCredentialsException;

import java.io.IOException;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;

/**
 * Abstract class that represents an Http MapTile Downloader. Inherit from this class.
 */
public abstract class MapTileDownloader implements IMapTileDownloader {

	/**
	 * Callback notified when a MapTile has been downloaded.
	 * Has to be set properly otherwise no MapTile will be returned.
	 */
	private IMapTileDownloadCallback downloadCallback;

	/**
	 * Grouping the workers lets activeCount limit how many threads start, and lets detach
	 * interrupt them all at once.
	 */
	private ThreadGroup threadPool;

	private int threadPoolSize;

	/**
	 * Changed by the worker threads and read by loadMapTile, so it is a synchronized set.
	 */
	private Set<MapTile> activeDownloads;

	/**
	 * Only the keys matter; every value is null. Access order means iteration yields the least
	 * recently requested tile first.
	 */
	private LinkedHashMap<MapTile, Object> pendingDownloads;

	/**
	 * Starts true so downloads can run before the first broadcast arrives.
	 */
	protected boolean connected = true;

	private IRegisterReceiver registerReceiver;

	private ConnectionBroadcastReceiver broadcastReceiver;

	private boolean downloadEnabled = true;

	public MapTileDownloader(IMapTileDownloadCallback aCallback, IRegisterReceiver aRegisterReceiver) {
		super();
		this.downloadCallback = aCallback;

		threadPool = new ThreadGroup(threadGroupName());
		threadPoolSize = 3;
		// Synchronized because workers remove tiles while loadMapTile checks membership.
		activeDownloads = Collections.synchronizedSet(new HashSet<MapTile>(threadPoolSize));

		pendingDownloads = new LinkedHashMap<MapTile, Object>(12, 0.1f, true) {
			private static final long serialVersionUID = 6455337315681858866L;
			@Override
			protected boolean removeEldestEntry(Map.Entry<MapTile, Object> pEldest) {
				// Caps the queue at ten; an eleventh distinct request evicts the least recently
				// requested tile.
				return size() > 10;
			}
		};

		registerReceiver = aRegisterReceiver;
		broadcastReceiver = new ConnectionBroadcastReceiver();

		IntentFilter networkFilter = new IntentFilter ();
		networkFilter.addAction (WifiManager.WIFI_STATE_CHANGED_ACTION);
		networkFilter.addAction ("android.net.conn.CONNECTIVITY_CHANGE");

		registerReceiver.registerReceiver(broadcastReceiver, networkFilter);
	}

	@Override
	public void loadMapTile(MapTile aMapTile) {
		// A tile being fetched is not queued again; a tile that is still pending is queued again.
		if (!activeDownloads.contains(aMapTile)) {
			int activeCount = threadPool.activeCount();
			synchronized (pendingDownloads) {
				// If no worker is alive but tiles are still queued, the whole queue is discarded,
				// leaving only the new request.
				if(activeCount == 0 && !pendingDownloads.isEmpty()) {
					clearQueue();
				}

				// Move tile to the end of the queue
				pendingDownloads.remove(aMapTile);
				// Removing before putting moves an already-pending tile to the newest position, so
				// it is taken last and evicted last.
				pendingDownloads.put(aMapTile, null);
			}

			// The count is read before locking, so it is only an estimate. With two active
			// workers, a third is started.
			if(activeCount < threadPoolSize) {
				Thread t = new Thread(threadPool, getTileLoaderRunnable());
				t.start();
			}
		}
	}

	protected abstract String threadGroupName();
	protected abstract byte[] getMapTileData(MapTile aMapTile, Hashtable<String, String> aResponseHeaders) throws WelvavexNetworkException, InvalidCredentialsException, IOException, WelvavexException;

	@Override
	public void detach() {
		// Emptying the queue first makes each worker exit once its current tile is done.
		clearQueue();
		threadPool.interrupt();
		threadPool = null;
		registerReceiver.unregisterReceiver(broadcastReceiver);
		registerReceiver = null;
		broadcastReceiver = null;
	}

	/**
	 * A null result ends the worker loop. The tile moves from pending to active under the same
	 * lock.
	 */
	private MapTile nextTileToDownload() {
		synchronized (pendingDownloads) {
			MapTile nextTile = null;
			if(pendingDownloads.isEmpty()) {
				nextTile = null;
			}
			else {
				Iterator<MapTile> it = pendingDownloads.keySet().iterator();
				if(it.hasNext()) {
					try {
						nextTile = it.next();
						pendingDownloads.remove(nextTile);
						activeDownloads.add(nextTile);
					} catch (ConcurrentModificationException e) {
						e.printStackTrace();
					}
				}
			}
			return nextTile;
		}
	}

	@Override
	public boolean isPersistentCacheEnabled () {
		return true;
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	private void loadTile (MapTile pMapTile) throws WelvavexNetworkException, InvalidCredentialsException, IOException, WelvavexException {
		boolean isCacheable = isPersistentCacheEnabled();
		Hashtable<String, String> responseHeaders = new Hashtable<String, String> ();
		byte[] mapTileData = getMapTileData (pMapTile, responseHeaders);

		// If http response headers indicate that this tile is not cacheable ...
		if (responseHeaders.get("cache-control") != null
				&& responseHeaders.get("cache-control").equals("no-cache")) {
			// The header must be stored under the lowercase key with a value of exactly no-cache.
			// A value such as no-cache, no-store leaves the tile cacheable.
			isCacheable = false;
		}

		// Notify callback with the new MapTile data
		downloadCallback.mapTileDataAvailable (pMapTile, mapTileData, isCacheable);

		// Indicate that this MapTile has been downloaded
		activeDownloads.remove(pMapTile);
	}

	protected Runnable getTileLoaderRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				while (true) {
					MapTile nextTile = nextTileToDownload();
					if (nextTile == null) {
						return;
					}

					try {
						// Both flags are checked for every tile, and dropped tiles are not queued
						// again.
						if(connected && downloadEnabled)
							loadTile(nextTile);
						else {
							// Not connected or downloading disabled: drop the tile from the active set
							activeDownloads.remove(nextTile);
						}
					} catch (Throwable e) {
						// Any failure drops the tile from the active set, so a later loadMapTile
						// can request it again.
						activeDownloads.remove(nextTile);
					}
				}
			}
		};
	}

	@Override
	public void enableTileDownload() {
		downloadEnabled = true;
	}

	@Override
	public void disableTileDownload() {
		downloadEnabled = false;
	}

	private void clearQueue() {
		synchronized (pendingDownloads) {
			pendingDownloads.clear();
		}
	}

	private class ConnectionBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			checkConnection(aContext);
		}
	}

	private void checkConnection (Context aContext) {
		WifiManager wm = (WifiManager) aContext.getSystemService(Context.WIFI_SERVICE);
		int wifistate = wm.getWifiState ();
		TelephonyManager tm = (TelephonyManager) aContext.getSystemService(Context.TELEPHONY_SERVICE);
		int datastate = tm.getDataState ();

		// A Wi-Fi radio that is enabled counts as connected even before it joins a network.
		connected =  wifistate == WifiManager.WIFI_STATE_ENABLED || datastate == TelephonyManager.DATA_CONNECTED;

	}

	class CantContinueException extends Exception {

		private static final long serialVersionUID = 146526524087765133L;

		public CantContinueException(String aDetailMessage) {
			super(aDetailMessage);
		}

		public CantContinueException(Throwable aThrowable) {
			super(aThrowable);
		}

	}

}
