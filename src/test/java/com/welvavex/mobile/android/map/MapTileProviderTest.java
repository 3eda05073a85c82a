/*
 * Tests MapTileProvider together with its filesystem and downloader parts. A missing tile shows a
 * placeholder, is downloaded, is cached in memory, is written as a serialized record file, and is
 * read back after the memory cache is cleared. Other tests cover cache keys that include the map
 * type character, missing tiles with no downloader or no network, rescanning user map folders on a
 * media-mounted broadcast, and trimming the on-disk cache. The placeholders are distinct
 * ColorDrawables, so assertSame tells which one the provider returned.
 */
package com.welvavex.mobile.android.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.ui.mapping.TileSystem;
import com.welvavex.outdoors.gpsapp.restapi.GetTile;
import com.welvavex.stubs.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapTileProviderTest {

	private final Drawable loading = new ColorDrawable(1);
	private final Drawable error = new ColorDrawable(2);
	private final Drawable noConnection = new ColorDrawable(3);
	private Context context;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		context = RuntimeEnvironment.getApplication();
	}

	/**
	 * Builds a provider for map type 's' whose filesystem part and optional downloader share one
	 * broadcast receiver; tile-completion callbacks run on the main looper.
	 */
	private MapTileProvider provider(boolean withDownloader) {
		MapTileProvider provider = new MapTileProvider(new WelvavexMapTileSource('s'));
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(context);
		provider.setFilesystemProvider(new WelvavexTileFilesystemProvider(receiver));
		if (withDownloader) {
			provider.setTileDownloader(new WelvavexTileDownloader(provider, receiver));
		}
		provider.setLoadingTile(loading);
		provider.setErrorTile(error);
		provider.setErrorNoConnectionTile(noConnection);
		provider.setTileRequestCompleteHandler(new Handler(Looper.getMainLooper()));
		return provider;
	}

	/**
	 * Computes where a tile record lives on disk: a name built from the quadkey of x, y and zoom
	 * plus the map type character. For example, MapTile(3, 2, 5) is zoom 3, x 2, y 5, giving
	 * quadkey "212".
	 */
	private static File tileFile(MapTile tile, char type) {
		String quadKey = TileSystem.TileXYToQuadKey(tile.getX(), tile.getY(), tile.getZoomLevel());
		return new File(WelvavexTileFilesystemProvider.WELVAVEX_MAP_PATH, TileSystem.GetTileName(quadKey, type));
	}

	@Test
	public void missingTileIsDownloadedThenServedFromMemoryThenFromItsRecordFile() throws Exception {
		StubServer server = StubServer.start();
		MapTileProvider provider = provider(true);
		MapTile tile = new MapTile(3, 2, 5);
		File file = tileFile(tile, 's');
		// Removing any leftover file forces the provider to download the tile rather than read it
		// from disk.
		file.delete();
		// Fetches the same tile directly, so the bytes the provider should write can be rebuilt as
		// a record and compared.
		GetTile getTile = new GetTile(null, 2, 5, 3, 's');
		getTile.execute(false);
		com.welvavex.mobile.ui.mapping.MapTile record = new com.welvavex.mobile.ui.mapping.MapTile('s', TileSystem.TileXYToQuadKey(2, 5, 3));
		record.imgData = getTile.getTileData();

		// The first request returns the loading placeholder immediately while the download runs in
		// the background.
		assertSame(loading, provider.getMapTile(tile));
		Drawable downloaded = loading;
		// Waits up to 250 × 20 ms for both a real drawable and a non-empty file, since memory and
		// disk may be updated at different moments.
		for (int i = 0; i < 250 && (downloaded == loading || !file.exists() || file.length() == 0); i++) {
			Thread.sleep(20);
			downloaded = provider.getMapTile(tile);
		}
		assertTrue(downloaded instanceof BitmapDrawable);
		// The same object comes back again, so the second request is served from the memory cache.
		assertSame(downloaded, provider.getMapTile(tile));
		// The file holds the serialized record, not just the raw image bytes.
		assertArrayEquals(record.serialize(true), Files.readAllBytes(file.toPath()));

		server.stop();
		// With the server gone and memory cleared, the only source left is the file.
		provider.forceClear();
		Drawable fromDisk = provider.getMapTile(tile);
		assertTrue(fromDisk instanceof BitmapDrawable);
		// A new object shows that the tile was decoded again from disk.
		assertNotSame(downloaded, fromDisk);
	}

	@Test
	public void tilesOfAnotherMapTypeAreOtherCacheKeys() {
		MapTile tile = new MapTile(3, 1, 1);
		// Equal type and tile give equal keys and hash codes; a different type character gives a
		// different key for the same tile.
		assertEquals(new WelvavexMapTile(tile, 's'), new WelvavexMapTile(tile, 's'));
		assertEquals(new WelvavexMapTile(tile, 's').hashCode(), new WelvavexMapTile(tile, 's').hashCode());
		assertNotEquals(new WelvavexMapTile(tile, 's'), new WelvavexMapTile(tile, 'a'));
	}

	@Test
	public void withoutDownloaderAMissingTileIsAnError() {
		// With no downloader and no file, the provider returns the error placeholder, not the
		// loading one.
		assertSame(error, provider(false).getMapTile(new MapTile(3, 7, 7)));
	}

	@Test
	public void withoutConnectionAMissingTileShowsNoConnection() {
		MapTileProvider provider = provider(true);
		// Wifi and mobile data both report off; the broadcast and the idle let the receiver
		// register the change before the request.
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setDataState(TelephonyManager.DATA_DISCONNECTED);
		context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();

		assertSame(noConnection, provider.getMapTile(new MapTile(3, 6, 6)));
	}

	@Test
	public void mountedMediaRescansTheUserMapFolders() throws Exception {
		StubServer server = StubServer.start();
		// Fetches a 't' tile for x 4, y 4, zoom 3 (quadkey "300"), which is then written by hand
		// into a user map folder.
		GetTile getTile = new GetTile(null, 4, 4, 3, 't');
		getTile.execute(false);
		server.stop();
		com.welvavex.mobile.ui.mapping.MapTile record = new com.welvavex.mobile.ui.mapping.MapTile('t', TileSystem.TileXYToQuadKey(4, 4, 3));
		record.imgData = getTile.getTileData();
		WelvavexTileFilesystemProvider fileSystem = new WelvavexTileFilesystemProvider(new SimpleRegisterReceiver(context));
		Thread.sleep(100); // its first scan of the user map folder
		// storage was not there at the first scan
		Field userMapDirs = WelvavexTileFilesystemProvider.class.getDeclaredField("userMapDirs");
		userMapDirs.setAccessible(true);
		userMapDirs.set(null, null);

		// Two levels above the map path is used as the storage root in which the user map folder
		// is made.
		File storage = WelvavexTileFilesystemProvider.WELVAVEX_MAP_PATH.getParentFile().getParentFile();
		File mine = new File(storage, "WelvavexUserMaps/Mine");
		mine.mkdirs();
		Files.write(new File(mine, TileSystem.GetTileName(record.quadKey, 't')).toPath(), record.serialize(true));
		// The media-mounted broadcast for that root is handled on the main looper and triggers the
		// rescan.
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
		shadowOf(Looper.getMainLooper()).idle();

		// The tile is found in the user folder, which the provider can only know about after the
		// rescan.
		assertTrue(fileSystem.getDrawable(new WelvavexMapTile(new MapTile(3, 4, 4), 't')) instanceof BitmapDrawable);
	}

	@Test
	public void diskCacheIsTrimmedPastTheCacheSize() throws Exception {
		// Sets a limit of 30000 bytes; the files below use 40960.
		ConfigurationManager.Maps.mapCacheSize.set(30000L);
		WelvavexTileFilesystemProvider fileSystem = new WelvavexTileFilesystemProvider(null);
		File dir = WelvavexTileFilesystemProvider.WELVAVEX_MAP_PATH;
		dir.mkdirs();
		// Empties the top level of the cache folder so that only the five new files count toward
		// usage.
		for (File old : dir.listFiles()) {
			old.delete();
		}
		// five files of 4096 bytes take 8192 bytes each on disk: 40960 in all; the two oldest in
		// a quadkey folder
		File[] files = new File[5];
		new File(dir, "02301").mkdirs();
		for (int i = 0; i < files.length; i++) {
			// Files 0 and 1 go into the 02301 quadkey folder and files 2 to 4 into the top level,
			// all named with type 's'.
			files[i] = new File(i < 2 ? new File(dir, "02301") : dir, "s00" + i + ".tile");
			FileOutputStream out = new FileOutputStream(files[i]);
			out.write(new byte[4096]);
			out.close();
			// Modification times rise with the index, so file 0 is the oldest.
			files[i].setLastModified(1000000L * (i + 1));
		}

		// Worked example: a tenth of 30000 free means at most 27000 used. Dropping file 0 leaves
		// 32768, still over; dropping file 1 leaves 24576, under, so trimming stops with three
		// files left.
		fileSystem.onMaxAllowedSpaceUpdated();

		// the oldest go until a tenth of the limit is free
		assertFalse(files[0].exists());
		assertFalse(files[1].exists());
		assertTrue(files[2].exists() && files[3].exists() && files[4].exists());
	}
}
