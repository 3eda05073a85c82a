package com.welvavex.osm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.osmdroid.tileprovider.BitmapOutOfMemoryException;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

/**
 * This is a basic file system MapTile provider.
 * If storage is not writable, no files will be saved.
 * If host is a read-only system, only 'readable' param will be set true, all write operations will be skipped.
 */
public class MapTileFilesystemProvider implements IMapTileFilesystemProvider, OpenStreetMapTileProviderConstants {

	/**
	 * Static, so all providers share it. It starts at -1, and addtoUsedSpace only adds the bytes
	 * written through saveTileDataOnFile.
	 */
	protected static volatile long usedSpace = -1;

	protected boolean storageWriteable = true;
	protected boolean storageReadable = true;
	
	private IRegisterReceiver registerReceiver;
	private StorageBroadcastReceiver broadcastReceiver;

	/**
	 * A null registrar is allowed. Storage state is then read once and never refreshed.
	 */
	public MapTileFilesystemProvider (IRegisterReceiver pRegisterReceiver) {
		// Determine the initial storage state
		checkSdCard();
		if (pRegisterReceiver != null) {
			registerReceiver = pRegisterReceiver;
			broadcastReceiver = new StorageBroadcastReceiver ();
			IntentFilter storageFilters = new IntentFilter ();
			storageFilters.addAction(Intent.ACTION_MEDIA_MOUNTED);
			storageFilters.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			// Media broadcasts carry a file: URI, so without this data scheme the filter would
			// match none of them.
			storageFilters.addDataScheme("file");
			pRegisterReceiver.registerReceiver(broadcastReceiver, storageFilters);

		}
	}

	/**
	 * Only MEDIA_MOUNTED allows writes. Any state other than mounted or read-only disables both
	 * reading and writing.
	 */
	private void checkSdCard() {
		String state = Environment.getExternalStorageState();
		// We can read and write the media
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			storageWriteable = true;
			storageReadable = true;
		}
		// We can only read the media
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			storageReadable = true;
			storageWriteable = false;
		}
		else {
			storageReadable = false;
			storageWriteable = false;
		}
	}

	@Override
	public boolean isReadable() {
		return storageReadable;
	}

	@Override
	public boolean isWritable() {
		return storageWriteable;
	}

	@Override
	public void detach () {
		if (registerReceiver != null) {
			registerReceiver.unregisterReceiver(broadcastReceiver);
		}
		registerReceiver = null;
		broadcastReceiver = null;
	}

	/**
	 * Returns null when the file cannot be decoded. OutOfMemoryError is rethrown as the checked
	 * BitmapOutOfMemoryException.
	 */
	protected Drawable getDrawableFromFile(MapTile aMapTile, File aFile) throws BitmapOutOfMemoryException {
		Drawable d = null;
		try
		{
			Bitmap bitmap = BitmapFactory.decodeFile(aFile.getAbsolutePath());
			if(bitmap != null) {
				d = new BitmapDrawable(bitmap);
			}
		}
		catch (OutOfMemoryError e)
		{
			throw new BitmapOutOfMemoryException();
		}
		return d;
	}

	@Override
	public Drawable getDrawable(MapTile aMapTile, long pPackId) throws BitmapOutOfMemoryException {
		// The pack id is ignored, and every lookup goes through getDrawable(MapTile).
		return getDrawable(aMapTile);
	}

	@Override
	public Drawable getDrawable(MapTile aMapTile) throws BitmapOutOfMemoryException {

		File tileFile = getTileFile(aMapTile);
		if(tileFile == null || !tileFile.exists()) {
			// If the cache file is null or does not exist, fall back to the old cache location.
			tileFile = getOldTilePath(aMapTile);
			if(tileFile == null || !tileFile.exists()) {
				return null;
			}
		}

		// If the file exists, read it and create the drawable from it.
		Drawable tileDrawable = getDrawableFromFile(aMapTile, tileFile);

		if (tileDrawable != null) {
			// Only a successful decode counts as an access.
			updateLastAccessed(aMapTile);
		}
		else {
			// If the specified tile can't be converted into a drawable, delete it because it is corrupted.
			try {
				// Delete failures are ignored, and null is returned either way.
				new File (tileFile.getAbsolutePath()).delete();
			} catch (Throwable t) { }
			tileDrawable = null;
		}

		return tileDrawable;
	}

	protected void saveTileDataOnFile(MapTile aMapTile, byte[] aData, File aFile) throws IOException {
		// Overwrites any existing file rather than appending. usedSpace grows only after close
		// returns.
		OutputStream bos = new FileOutputStream(aFile, false);
		try {
			bos.write(aData);
			bos.flush();
		} finally {
			bos.close();
		}
		addtoUsedSpace(aData.length);
	}

	@Override
	public File saveFile(MapTile aMapTile, byte[] aData) throws IOException {

		File fileFromCache;

		// Returns null rather than throwing when storage is read-only or unmounted, or when the
		// tile folder cannot be created.
		if (!storageWriteable) {
			return null;
		}

		fileFromCache = getTileFile(aMapTile);
		if (fileFromCache == null ) {
			return null;
		}
		saveTileDataOnFile(aMapTile, aData, fileFromCache);

		return fileFromCache;
	}

	protected void onMediaMounted() { }

	protected void onMediaUnmounted() { }
	
	protected void updateLastAccessed (MapTile pMapTile) { }

	protected void addtoUsedSpace(long aAddedSpace) {
		// usedSpace is shared by all providers and their loader threads.
		synchronized (MapTileFilesystemProvider.class) {
			usedSpace += aAddedSpace;
		}
	}

	protected File getTileFile (MapTile aMapTile) {
		File tileFile = buildFullPath(aMapTile);
		File parent = tileFile.getParentFile();

		// mkdirs is attempted only when the folder is missing.
		if (!parent.exists() && ! createFolderAndCheckIfExists(parent)) {
			tileFile = null;
		}

		return tileFile;
	}

	private boolean createFolderAndCheckIfExists(File aFolder) {

		boolean resultIfExists;

		// mkdirs also returns false when another thread created the folder first. The pause and
		// recheck count that case as success.
		if (aFolder.mkdirs() ) {
			resultIfExists = true;
		} else {
			// Wait briefly, then check again whether the folder exists
			try {
				// Blocks the calling thread for 500 ms on every failed mkdirs.
				Thread.sleep (500);
			} catch (InterruptedException e) { }
			resultIfExists = aFolder.exists();
		}

		return resultIfExists;

	}

	protected File getTilePathBase () {
		return TILE_PATH_BASE;
	}

	protected String getTilePathExtension () {
		return TILE_PATH_EXTENSION;
	}

	/**
	 * Returns null by default; subclasses may override.
	 */
	protected File getOldTilePath (MapTile aMapTile) {
		return null;
	}

	/**
	 * Returns null by default; subclasses may override.
	 */
	protected File buildFullPath (MapTile aMapTile) {
		return null;
	}

	/**
	 * Returns null by default; subclasses may override.
	 */
	protected String buildPath (MapTile aMapTile) {
		return null;
	}

	private class StorageBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction ();
			// State is re-read before the hooks run, so onMediaMounted and onMediaUnmounted
			// already see the updated flags.
			checkSdCard();
			if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
				onMediaMounted();
			} else if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
				onMediaUnmounted();
			}
		}
	}

}
