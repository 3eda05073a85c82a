/*
 * Tiles are stored as serialized records holding map type, quadkey and image bytes, in nested
 * folders cut from the quadkey. Lookups search the user folders first and then that layout. Disk
 * use is tracked in usedSpace, counted in whole blocks, and a save that would reach
 * maxAllowedSpace triggers deletion of the oldest files. The constructor records the block size
 * and starts a thread that lists the user map folders and, while usedSpace is still -1, estimates
 * it from a file count. blockSize and the user folder list are static and so shared by every
 * instance.
 */
package com.welvavex.mobile.android.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.Serialization;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.mobile.util.ObjectInputStream;
import com.welvavex.mobile.util.PositionalInputStream;
import com.welvavex.osm.MapTileFilesystemProvider;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.osmdroid.tileprovider.BitmapOutOfMemoryException;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTile;

/**
 * Saves downloaded tiles under WELVAVEX_MAP_PATH and keeps that cache below maxAllowedSpace. It
 * also reads tiles from folders under USER_MAP_PATH.
 */
public class WelvavexTileFilesystemProvider extends MapTileFilesystemProvider {
	/**
	 * Byte limit for the automatic cache, read from configuration here and again by
	 * updateMaxAllowedSpace.
	 */
	protected long maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();

	/**
	 * The initial estimate is files times blockSize times this factor: 200 files with 4096-byte
	 * blocks give 901120 bytes.
	 */
	private static final float avgFileSizeFactor = 1.1f;
	/**
	 * Static and overwritten by each constructor; fileSizeOnDisk divides by it, so a provider must
	 * have been constructed before sizes are computed.
	 */
	private static long blockSize;
	
	private static final String WELVAVEX_DIRECTORY_NAME = ".Welvavex";
	/* Maps under /sdcard/.Welvavex/Maps */
	private static final String WELVAVEX_MAPS_DIRECTORY_NAME = "Maps";
	private static final File WELVAVEX_DIRECTORY_PATH = new File(Environment.getExternalStorageDirectory(), WELVAVEX_DIRECTORY_NAME);
	public static final File WELVAVEX_MAP_PATH = new File(WELVAVEX_DIRECTORY_PATH, WELVAVEX_MAPS_DIRECTORY_NAME);
	private static final String USER_MAP_DIRECTORY_NAME = "WelvavexUserMaps";
	private static final File USER_MAP_PATH = new File(Environment.getExternalStorageDirectory(), USER_MAP_DIRECTORY_NAME);

	/**
	 * Null until initUserCacheInfo or onMediaMounted lists the subfolders of USER_MAP_PATH; while
	 * it is null, findTileInUserMaps searches nothing.
	 */
	private static File[] userMapDirs; 

	private Thread initThread;

	public WelvavexTileFilesystemProvider(IRegisterReceiver pRegisterReceiver) {
		super(pRegisterReceiver);
		StatFs mMapDirStatFs = new StatFs(Environment
				.getExternalStorageDirectory().getAbsolutePath());
		blockSize = mMapDirStatFs.getBlockSize();
		// The user map folder is created if absent; a failure is only logged.
		if(!USER_MAP_PATH.exists()) {
			if(!USER_MAP_PATH.mkdirs()) {
				Log.d("map", "failed creating user map dir");
			}
		}
		initThread = new Thread() {
			public void run() {
				try {
					initUserCacheInfo();
					if (usedSpace==-1) {
						// Counts files instead of reading each file's length as getUsedSpace does.
						usedSpace = (long)(getNumberOfFiles() * blockSize * avgFileSizeFactor);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Clearing the field lets detach see that the thread has finished.
				initThread=null;
			};
		};
		initThread.start();
	}

	@Override
	public void detach() {
		super.detach();
		// Read once, since the thread clears the field when it finishes.
		final Thread thread = initThread;
		if(thread != null) {
			thread.interrupt();
			initThread=null;
		}
	}
	/**
	 * Number of files in the automatic caching directory and its quadkey folders.
	 */
	protected long getNumberOfFiles() {
		final ArrayList<File> files = new ArrayList<File>();
		listFiles(WELVAVEX_MAP_PATH, files);
		return files.size();
	}
	/**
	 * Adds every file below dir, in its subdirectories too, to files.
	 */
	private static void listFiles(File dir, ArrayList<File> files) {
		final File[] filesAr = dir.listFiles();
		// listFiles gives null for a missing or unreadable folder, which then adds nothing.
		if (filesAr != null) {
			for (File f : filesAr) {
				if (f.isDirectory()) {
					listFiles(f, files);
				} else {
					files.add(f);
				}
			}
		}
	}
	/**
	 * Rereads the limit, replaces the running estimate with a full recount, and trims the cache if
	 * the recount already reaches the limit. Returns usage after any trim. A recount of zero skips
	 * the trim.
	 */
	public final long onMaxAllowedSpaceUpdated() {
		updateMaxAllowedSpace();
		usedSpace = getUsedSpace();
		checkAndCleanUpCache(0);
		return usedSpace;
	}
	public void updateMaxAllowedSpace() {
		maxAllowedSpace = ConfigurationManager.Maps.mapCacheSize.get();
	}
	/**
	 * Estimate how much space is being used by the maps cache
	 */
	public long getUsedSpace() {
		return getUsedSpace(WELVAVEX_MAP_PATH);
	}
	/**
	 * Estimate how much space is being used by the maps cache
	 */
	public long getAutomaticCacheUserSpace() {
		return getUsedSpace(WELVAVEX_MAP_PATH);
	}
	/**
	 * Sums every file below dir, each rounded by fileSizeOnDisk; a path that is not a directory
	 * gives 0.
	 */
	public static long getUsedSpace(File dir) {
		long realUsedCacheSize = 0;
		if (dir.isDirectory()) {
			final File[] filesAr = dir.listFiles();
			if (filesAr != null) {
				for (File f : filesAr) {
					if (f.isDirectory()) {
						realUsedCacheSize += getUsedSpace(f);
					} else {
						realUsedCacheSize += fileSizeOnDisk(f.length());
					}
				}
			}
		}
		return realUsedCacheSize;
	}
	protected void onMediaMounted() {
		// Rescans the user folders whenever media is mounted, replacing the static list even if it
		// was already set; the counts before and after go to the debug log.
		Debug.debugWrite("start mediaMounted"+(userMapDirs == null ? 0 : userMapDirs.length));
		userMapDirs = USER_MAP_PATH.listFiles(new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				Debug.debugWrite("accept filename="+pathname.getName());
				return pathname.isDirectory();
			}
		});
		Debug.debugWrite("end mediaMounted"+(userMapDirs == null ? 0 : userMapDirs.length));
	}
	private final void initUserCacheInfo() {
		// Scanned only once here. onMediaMounted refreshes the list.
		if(userMapDirs == null) {
			userMapDirs = USER_MAP_PATH.listFiles(new FileFilter() {
				
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
		}
	}
	public final static long fileSizeOnDisk(long fileSize) {
		if (fileSize != 0) {
			// Rounds up by whole blocks and adds a block even for exact multiples: with 4096-byte
			// blocks, 100 gives 4096 and 4096 gives 8192, while 0 stays 0.
			fileSize = ((fileSize / blockSize) + 1) * blockSize;
		}
		return fileSize;
	}

	protected void checkAndCleanUpCache(final long pNewFileSize) {
		// A usedSpace of 0 means nothing is tracked or another call is cleaning up, so no check is
		// made.
		if (usedSpace != 0) {
			synchronized (this) {
				// Example: a limit of 10000000, usedSpace of 9900000 and a 150000-byte file
				// rounded to 151552 give 10051552, so cleanup runs.
				if (usedSpace + fileSizeOnDisk(pNewFileSize) < maxAllowedSpace)
					return;
				// Reset inside the lock so that concurrent callers see 0 and skip while this one
				// deletes files.
				usedSpace = 0;
			}
			final File[] filesAr;
			// Tiles sit in the quadkey folders that getTilePath makes, so every file below the map
			// directory is considered.
			final ArrayList<File> tileFiles = new ArrayList<File>();
			listFiles(WELVAVEX_MAP_PATH, tileFiles);
			filesAr = tileFiles.toArray(new File[tileFiles.size()]);
			if (filesAr != null) {
				final int cnt = filesAr.length;
				final long[] times = new long[cnt];
				long realCacheSize = 0;
				int i = 0;
				for (File f : filesAr) {
					times[i++] = f.lastModified();
					// The exact size is recounted from the files rather than taken from usedSpace.
					realCacheSize += fileSizeOnDisk(f.length());
				}
				// Afterwards the files ascend by modification time, so deletion starts with the
				// oldest.
				sortFilesAndTimes(filesAr, times);

				// delete the oldest files until a tenth of the allowed space is free
				long safeSpace = maxAllowedSpace / 10;
				for (i = 0; i < cnt; ++i) {
					final File f = filesAr[i];
					realCacheSize -= fileSizeOnDisk(f.length());
					f.delete();
					if ((realCacheSize + safeSpace) < maxAllowedSpace)
						break;
				}

				// usedSpace becomes the recounted total after the deletions.
				usedSpace = realCacheSize;
			}
		}
	}
	public String tileFileName(MapTile tile,char mapType) {
		// Zoom is clamped to 1, as in the other path builders.
		final String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), Math.max(tile.getZoomLevel(), 1));
		return TileSystem.GetTileName(quadKey, mapType);		
	}
	/**
	 * Save a file to disk, cleaning up the cache first if needed.
	 * 
	 * @param aTile
	 * @param aData
	 */
	@Override
	public File saveFile(final MapTile aTile, final byte[] aData)
			throws IOException {
		// The check uses the raw image length, while the file written holds the larger serialized
		// record.
		checkAndCleanUpCache(aData.length);
		return super.saveFile(aTile, aData);
    }
	/**
	 * A file directly in USER_MAP_PATH wins, then the subfolders in listing order. Returns null
	 * when none has the tile or the folder list has not been scanned yet.
	 */
	private File findTileInUserMaps(String tileFileName) {
		File cachedTile = null;
		if (USER_MAP_PATH != null && userMapDirs != null) {
			cachedTile = new File(USER_MAP_PATH, tileFileName);
			if (!cachedTile.exists()) {
				for (File f : userMapDirs) {
					cachedTile = new File(f, tileFileName);
					if (cachedTile.exists())
						return cachedTile;
				}
				cachedTile = null;
			}
		}
		return cachedTile;
	}
	/**
	 * Used to create the directory structure for the saved tiles.
	 * It goes to pieces of five chars in size.
	 * 
	 */
	public static String getTilePath(String quadKey, String rootDirPath) {
		final int QUAD_KEY_PART_SIZE_TO_DRILL = 5;
		String path = rootDirPath;
		int quadKeyPartBegin = 0;
		// Cuts folders while more than five characters follow the start, so the last chunk never
		// becomes a folder. Example: 0123012301230 gives root/01230/12301, and a key of five
		// characters or fewer gives the root itself.
		while ((quadKeyPartBegin + QUAD_KEY_PART_SIZE_TO_DRILL) < quadKey.length()) {
			// Take the five characters
			String quadKeyPart = quadKey.substring(quadKeyPartBegin, 
					quadKeyPartBegin + QUAD_KEY_PART_SIZE_TO_DRILL);
			// Add it to the path
			path += "/" + quadKeyPart;
			File filePath = new File(path);
			if (!filePath.exists()) {
				// Missing folders are created one level at a time, so this happens even when the
				// path is only being looked up.
				filePath.mkdir();
			}
			// Next iteration will take the next chunk of the quadkey
			quadKeyPartBegin += QUAD_KEY_PART_SIZE_TO_DRILL;
		}
		return path;
	}
	/**
	 * First try is to check on the sd card
	 * Then check on the user map dirs
	 * If not found, get full map path
	 */
	@Override
	protected File buildFullPath(final MapTile aTile) {
		String quadKey = TileSystem.TileXYToQuadKey(aTile.getX(), aTile.getY(), Math.max(aTile.getZoomLevel(), 1));
		String tileFileName = TileSystem.GetTileName(quadKey, ((WelvavexMapTile)aTile).getType());
		//Check first on the user maps (they might exist for some tiles) and then on maps path
		File cachedTile = findTileInUserMaps(tileFileName);
		if(cachedTile == null) {
			// The path into the automatic cache is returned even if the file does not exist there.
			cachedTile = new File(getTilePath(quadKey, WELVAVEX_MAP_PATH.getPath()), tileFileName);
		}
		return cachedTile;
	}
	@Override
	protected File getOldTilePath(final MapTile aTile) {
		String quadKey = TileSystem.TileXYToQuadKey(aTile.getX(), aTile.getY(), Math.max(aTile.getZoomLevel(), 1));
		String tileFileName = TileSystem.GetTileName(quadKey, ((WelvavexMapTile)aTile).getType());
		// Flat layout: the tile file sits directly under WELVAVEX_MAP_PATH, without quadkey
		// folders.
		return new File(WELVAVEX_MAP_PATH, tileFileName);
	}
	@Override
	protected Drawable getDrawableFromFile(MapTile tile,File file) throws  BitmapOutOfMemoryException {
		Drawable tileFileDrawable = null;
		byte[] tileData = null;
		// Any failure opening or reading the file gives null rather than an exception.
		try (FileInputStream fis = new FileInputStream(file)) {
			tileData = new byte[(int)file.length()];
			fis.read(tileData);
		} catch (Exception e) {
			e.printStackTrace();
			return tileFileDrawable;
		}
		try {
			// The file holds a serialized record, and only its image bytes are decoded. An
			// OutOfMemoryError becomes BitmapOutOfMemoryException, which
			// MapTileProvider.getMapTile answers by clearing its cache, while a malformed record
			// is printed and gives null.
			byte[] imgData = deserializeImageData(tileData);
			final Bitmap bitmap = BitmapFactory.decodeByteArray(imgData, 0,
					imgData.length);
			tileFileDrawable = (bitmap != null ? new BitmapDrawable(bitmap)
					: null);
		} catch (OutOfMemoryError e) {
			throw new BitmapOutOfMemoryException();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return tileFileDrawable;
	}
	@Override
	protected void saveTileDataOnFile(MapTile aTile,byte[] aData,File to) throws IOException {
		// Wraps the raw image bytes with the map type and quadkey before the base class writes
		// them; getDrawableFromFile reverses this.
		com.welvavex.mobile.ui.mapping.MapTile mapTile = new com.welvavex.mobile.ui.mapping.MapTile(((WelvavexMapTile)aTile).getType(), TileSystem.TileXYToQuadKey(aTile.getX(), aTile.getY(), Math.max(aTile.getZoomLevel(), 1)));
		mapTile.imgData = aData;
		super.saveTileDataOnFile(aTile, mapTile.serialize(true), to);
	}

	private byte[] deserializeImageData(ObjectInputStream in) throws IOException {
		com.welvavex.mobile.ui.mapping.MapTile tile = new com.welvavex.mobile.ui.mapping.MapTile();
		// Fields are read in a fixed order: type, quadkey, then a length-prefixed image. Each is
		// skipped when its presence flag is off, so the order must match what serialize writes.
		// Type and quadkey are parsed, but only the image bytes are returned, or null when they
		// are absent.
		in.startReadingObject();
		if (in.nextFieldPresent()) {
			tile.mapType = TileSystem.getMapTypeChar(in.readUTF());
		}
		if (in.nextFieldPresent()) {
			tile.quadKey = in.readUTF();
		}
		byte imgData[] = null;
		if (in.nextFieldPresent()) {
			int length = in.readInt();
			imgData = new byte[length];
			in.read(imgData);
		}
		in.doneReadingObject();
		return imgData;
	}
	private byte[] deserializeImageData(byte data[]) throws IOException {
		PositionalInputStream pStream = new PositionalInputStream(data);
		ObjectInputStream objectStream = new ObjectInputStream(pStream);
		try {
			// serialized map tile type
			Serialization.verifyType(objectStream, Serialization.TYPE_MAP_TILE);
			return deserializeImageData(objectStream);
		} finally {
			try {
				objectStream.close();
				pStream.close();
			}
			catch (IOException ex) {
				Debug.debugWrite("T::DS Error closing input stream: " + ex);
			}
		}
	}
	private final void sortFilesAndTimes(File filesAr[], long[] times) {
		// Heap sort by modification time, oldest first
		for (int i = (times.length - 1); i > 0; i--) {
			// Each call moves the largest remaining time to position i, so the arrays end in
			// ascending order. Example: times 5,1,3 become 3,1,5 after i = 2 and 1,3,5 after i =
			// 1.
			sortFilesAndTimes(filesAr, times, i);
		}
	}

	/**
	 * Swaps in both arrays so that each time stays paired with its file.
	 */
	private final void swap(File[] filesAr, long[] times, int x, int y) {
		final long t = times[x];
		times[x] = times[y];
		times[y] = t;
		final File f = filesAr[x];
		filesAr[x] = filesAr[y];
		filesAr[y] = f;
	}

	private final void sortFilesAndTimes(File[] filesAr, long[] times,
			int toConstraint) {
		final int parentCons = (toConstraint - 1) / 2;
		// Repeats the sift pass over all parents parentCons + 1 times, which is enough for the
		// largest time in 0..toConstraint to reach index 0.
		for (int step = parentCons; step >= 0; --step) {
			for (int index = parentCons; index >= 0; --index) {
				int child = (index * 2) + 1;
				int right = child + 1;
				// When the right child lies beyond toConstraint, the left one is kept; otherwise
				// the child with the later time is picked, and the right one wins ties.
				if ((child > toConstraint) || (right > toConstraint)) {
					child = (right > toConstraint) ? child : right;
				} else {
					child = (times[right] < times[child]) ? child : right;
				}
				if (times[index] < times[child]) {
					// replace the values
					swap(filesAr, times, index, child);
				}
			}
		}
		// The largest time found moves to the end of the current range.
		swap(filesAr, times, 0, toConstraint);
	}
}
