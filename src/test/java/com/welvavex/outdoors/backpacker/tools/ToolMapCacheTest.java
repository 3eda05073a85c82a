/*
 * Exercises the map cache screens with a StubServer and the application's MapPackManager: the pack
 * list, the creation wizard and its download summary, and the edit, complete and automatic-tile
 * summaries. Much of the work finishes asynchronously, so waitFor idles the main looper and polls
 * a condition, while details and packId read the manager's cursors to watch progress. Confirmation
 * dialogs and alerts are never run; answer delivers result code 2 to the screen that started them.
 * Packs cover the small RECT area, and partialPack edits the pack database directly to leave one
 * zoom level undownloaded.
 */
package com.welvavex.outdoors.backpacker.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.android.map.WelvavexMapTile;
import com.welvavex.mobile.android.map.WelvavexTileFilesystemProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditItem;
import com.welvavex.outdoors.backpacker.map.MapCacheRegionSelectActivity;
import com.welvavex.outdoors.backpacker.map.MapSetReviewActivity;
import com.welvavex.stubs.server.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The map cache screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ToolMapCacheTest {

	/**
	 * A square about 0.02 degrees wide near 40.0, -105.0, with corners listed clockwise starting
	 * at the north-west.
	 */
	private static final GeoPoint[] RECT = {new GeoPoint(40.02, -105.02), new GeoPoint(40.02, -105.0),
			new GeoPoint(40.0, -105.0), new GeoPoint(40.0, -105.02)};
	private StubServer server;
	private OutdoorsApplication app;
	private MapPackManager mpm;

	@Before
	public void setUp() {
		server = StubServer.start();
		app = (OutdoorsApplication) RuntimeEnvironment.getApplication();
		mpm = app.getMapPackManager();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Idles the main looper before each check so callbacks posted by background work run. It polls
	 * up to 1000 times with a 10 ms sleep, about 10 seconds, then fails with "timed out".
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** {downloaded, total, bytes} */
	private long[] details(int packId) {
		// Reads only the first row, so the pack must exist, and closes the cursor before
		// returning.
		Cursor c = mpm.getPackDetailsCursor(packId);
		c.moveToFirst();
		long[] d = {c.getLong(0), c.getLong(1), c.getLong(2)};
		c.close();
		return d;
	}

	private int packId(String name) {
		return packId(name, -1);
	}

	/**
	 * Returns the id in column 0 of the first pack whose name in column 1 matches, skipping the
	 * excluded id, or -1 when none matches. The cursor is closed in finally on every path. The
	 * excluded id lets two packs with the same name be told apart.
	 */
	private int packId(String name, int excluded) {
		Cursor c = mpm.getMapPacksCursorExcluding(excluded);
		try {
			while (c.moveToNext()) {
				if (name.equals(c.getString(1))) {
					return c.getInt(0);
				}
			}
			return -1;
		} finally {
			c.close();
		}
	}

	private int completePack(String name, int maxZoom) {
		// Downloads streets tiles ('s') from zoom 10 up to maxZoom over RECT through the server,
		// then looks the pack up by name.
		mpm.getMapPack(name, RECT, new char[] {'s'}, new int[] {10}, new int[] {maxZoom});
		return packId(name);
	}

	/** A pack whose zoom 12 tiles are not downloaded. */
	private int partialPack(String name) {
		// Building the pack complete to zoom 12 first creates the zoom 12 tile rows. The update
		// then marks them as not downloaded by clearing filename and size.
		int id = completePack(name, 12);
		// Opens the pack database file directly, read-write (flag 0), next to the manager.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mappacks.db").getPath(), null, 0);
		db.execSQL("UPDATE tiles SET filename=NULL, size=0 WHERE set_id=? AND zoom=12", new Object[] {id});
		db.close();
		return id;
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// Sets the component on the intent it is given, so callers pass only the extras.
		return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
	}

	/**
	 * packId and name are the extras the summary screens read.
	 */
	private Intent packIntent(int id, String name) {
		return new Intent().putExtra("packId", id).putExtra("name", name);
	}

	private static boolean visible(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Answers the dialog or alert the screen started last with result code 2. */
	private static void answer(Activity a, Intent data) {
		// getNextStartedActivity also removes the intent from the queue, so successive calls
		// answer the screens in the order they were started.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 2, data);
	}

	@Test
	public void toolMapCacheListsPacksAndFollowsBroadcasts() throws Exception {
		// Alpha covers zoom 10 to 11 and is fully downloaded. Beta covers 10 to 12 with zoom 12
		// cleared.
		int complete = completePack("Alpha", 11);
		int partial = partialPack("Beta");
		File f = new File(app.getFilesDir(), "auto.tile");
		new FileOutputStream(f).close();
		// A tile inserted outside any named pack counts toward the automatic cache, shown as 3000
		// bytes below.
		mpm.insertTile(new WelvavexMapTile(new MapTile(10, 212, 387), 's'), f, "image/png", 3000);

		final ToolMapCache act = start(ToolMapCache.class, new Intent());
		final ListView list = (ListView) act.findViewById(R.id.cache_map_tiles_list);
		// The adapter is filled asynchronously. Only the two named packs are listed, not the
		// automatic tiles.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		View row = list.getAdapter().getView(0, null, list);
		long[] d = details(complete);
		assertEquals(R.drawable.cache_complete, shadowOf(((ImageView) row.findViewById(R.id.cache_status_image)).getDrawable()).getCreatedFromResId());
		// The summary text starts with the downloaded count from details, and the size column
		// shows the formatted byte total.
		assertTrue(((TextView) row.findViewById(R.id.cache_tile_summary)).getText().toString().startsWith(d[0] + " "));
		assertEquals(Formatter.formatShortFileSize(act, d[2]), ((TextView) row.findViewById(R.id.cache_tile_size)).getText().toString());
		View row2 = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.cache_partial, shadowOf(((ImageView) row2.findViewById(R.id.cache_status_image)).getDrawable()).getCreatedFromResId());
		assertEquals(Formatter.formatShortFileSize(act, 3000), ((TextView) act.findViewById(R.id.automatic_cache_size)).getText().toString());
		assertTrue(((TextView) act.findViewById(R.id.mem_used_map_tiles)).getText().toString()
				.endsWith(Formatter.formatShortFileSize(act, mpm.getUsedSpaceForOtherTileSets())));

		// The pack is renamed through the manager while the screen is open, so the wait passes
		// only if the list refreshes without a restart.
		mpm.updateMapPack(complete, "Gamma");
		waitFor(() -> "Gamma".equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.cache_tile_name)).getText().toString()));

		// A complete pack opens the complete summary, and a partial one opens the edit summary
		// with its id.
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(ToolMapCacheCompleteSummary.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
		row2.performClick();
		Intent edit = shadowOf(act).getNextStartedActivity();
		assertEquals(ToolMapCacheEditSummary.class.getName(), edit.getComponent().getClassName());
		assertEquals(partial, edit.getIntExtra("packId", -1));
		act.button2Clicked(null);
		Intent add = shadowOf(act).getNextStartedActivity();
		assertEquals(MapCacheRegionSelectActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("Map Tiles 3", add.getStringExtra("nextMapSetName"));
	}

	@Test
	public void wizardCreatesAndDownloadsPack() throws Exception {
		Bundle criteria = new Bundle();
		criteria.putParcelableArray("bounding_rect_corners", RECT);
		ToolMapCacheEditMapTypes types = start(ToolMapCacheEditMapTypes.class,
				new Intent().putExtra("extra_mapset_criteria", criteria).putExtra("nextMapSetName", ""));
		// Without a name the first toast asks for one. With a name but no type chosen, the second
		// toast asks for types.
		types.button4Clicked(null);
		assertEquals(types.getString(R.string.enter_map_set_name_hint), ShadowToast.getTextOfLatestToast());
		((EditText) types.findViewById(R.id.map_tiles_types_name)).setText("Trail");
		types.button4Clicked(null);
		assertEquals(types.getString(R.string.select_map_types_hint), ShadowToast.getTextOfLatestToast());
		CheckBox publicLand = (CheckBox) types.findViewById(R.id.public_land_boundaries);
		// The assertion shows the public land box starts checked and is toggled off by the click.
		publicLand.performClick();
		assertFalse(publicLand.isChecked());
		((CheckBox) types.findViewById(R.id.checkbox_streets)).setChecked(true);
		((CheckBox) types.findViewById(R.id.checkbox_topo)).setChecked(true);
		types.button4Clicked(null);
		Intent next = shadowOf(types).getNextStartedActivity();
		// Streets and topo become "st", and the unchecked public land adds nothing.
		assertEquals("st", new String(next.getBundleExtra("extra_mapset_criteria").getCharArray("map_types")));

		// topo screen with public land: bounds clamped, server sample tile, ranges merged
		Bundle c = next.getBundleExtra("extra_mapset_criteria");
		// Public land 'p' is appended by hand with zero ranges, and streets gets 3 to 11, before
		// the zoom screen opens on type index 1.
		c.putCharArray("map_types", new char[] {'s', 't', 'p'});
		c.putIntArray("min_zoom_levels", new int[] {3, 0, 0});
		c.putIntArray("max_zoom_levels", new int[] {11, 0, 0});
		// The stored defaults 3 and 18 are not what the seek bars then show (9 and 16).
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putInt(app.getString(R.string.pref_map_cache_default_min_zoom), 3)
				.putInt(app.getString(R.string.pref_map_cache_default_max_zoom), 18).commit();
		final ToolMapCacheEditMapZoomLevels zoom = start(ToolMapCacheEditMapZoomLevels.class,
				new Intent().putExtra("extra_mapset_criteria", c).putExtra("extra_map_type_idx", 1));
		SeekBar min = (SeekBar) zoom.findViewById(R.id.seekBarMin);
		SeekBar max = (SeekBar) zoom.findViewById(R.id.seekBarMax);
		assertEquals(9, min.getProgress());
		assertEquals(16, max.getProgress());
		final ImageView tile = (ImageView) zoom.findViewById(R.id.map_tile_img_min);
		// The sample tile counts as loaded only once its bitmap was decoded from bytes.
		waitFor(() -> tile.getDrawable() instanceof BitmapDrawable
				&& shadowOf(((BitmapDrawable) tile.getDrawable()).getBitmap()).getCreatedFromBytes() != null);
		waitFor(() -> ((TextView) zoom.findViewById(R.id.total_tile_size_value)).getText().length() > 0);
		// The chosen 10 to 10 lies inside streets' 3 to 11, so public land ends up with the single
		// range 3 to 11 below instead of a second range.
		min.setProgress(10);
		max.setProgress(10);
		zoom.button4Clicked(null);
		Bundle done = shadowOf(zoom).getNextStartedActivity().getBundleExtra("extra_mapset_criteria");
		assertEquals("stp", new String(done.getCharArray("map_types")));
		assertEquals(3, done.getIntArray("min_zoom_levels")[2]);
		assertEquals(11, done.getIntArray("max_zoom_levels")[2]);

		// download summary: download, save, size limit
		done.putString("map_set_name", "Trail");
		final ToolMapCacheDownloadSummary summary = start(ToolMapCacheDownloadSummary.class,
				new Intent().putExtra("extra_mapset_criteria", done));
		// The manager computes the tile count from the same criteria, so the summary text can be
		// compared with it.
		final long count = mpm.getActualTileCountAndSize(RECT, done.getCharArray("map_types"),
				done.getIntArray("min_zoom_levels"), done.getIntArray("max_zoom_levels"))[0];
		final TextView text = (TextView) summary.findViewById(R.id.download_summaryTxt);
		waitFor(() -> text.getText().toString().contains("Map Tiles: " + count + "\n"));
		// button3 returns to ToolMapCache and downloads "Trail" until its downloaded count reaches
		// count.
		summary.button3Clicked(null);
		assertEquals(ToolMapCache.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> packId("Trail") != -1 && !mpm.downloadingPack(packId("Trail")) && details(packId("Trail"))[0] == count);
		final int downloaded = packId("Trail");
		// button2 saves a second "Trail" without downloading. It is found by excluding the first
		// id and has 0 of count tiles downloaded.
		summary.button2Clicked(null);
		assertEquals(ToolMapCache.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> packId("Trail", downloaded) != -1 && !mpm.isMapPackCreationInProgress());
		assertEquals(0, details(packId("Trail", downloaded))[0]);
		assertEquals(count, details(packId("Trail", downloaded))[1]);

		// A wider box with max zoom 18 for every type goes past the pack size limit, so saving
		// shows the 200 MB message and starts nothing.
		done.putParcelableArray("bounding_rect_corners", new GeoPoint[] {new GeoPoint(41.0, -106.0), new GeoPoint(40.0, -105.0)});
		done.putIntArray("max_zoom_levels", new int[] {18, 18, 18});
		final ToolMapCacheDownloadSummary big = start(ToolMapCacheDownloadSummary.class,
				new Intent().putExtra("extra_mapset_criteria", done));
		waitFor(() -> visible(big, R.id.button2));
		big.button2Clicked(null);
		assertEquals(String.format(big.getString(R.string.map_pack_size_limit_exceeded_msg), "200 MB"), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(big).getNextStartedActivity());
	}

	@Test
	public void zoomLevelsGoneBackToGiveTheSameCriteriaAgain() {
		Bundle c = new Bundle();
		c.putParcelableArray("bounding_rect_corners", RECT);
		c.putCharArray("map_types", new char[] {'s', 't', 'p'});
		c.putIntArray("min_zoom_levels", new int[] {3, 0, 0});
		c.putIntArray("max_zoom_levels", new int[] {11, 0, 0});
		ActivityController<ToolMapCacheEditMapZoomLevels> screen = Robolectric.buildActivity(ToolMapCacheEditMapZoomLevels.class,
				new Intent(app, ToolMapCacheEditMapZoomLevels.class).putExtra("extra_mapset_criteria", c).putExtra("extra_map_type_idx", 1)).setup();
		ToolMapCacheEditMapZoomLevels zoom = screen.get();
		((SeekBar) zoom.findViewById(R.id.seekBarMax)).setProgress(16);
		((SeekBar) zoom.findViewById(R.id.seekBarMin)).setProgress(12);
		// Next runs twice with a pause/resume between, and the resumed screen must produce the
		// same bundle both times rather than add ranges again.
		for (int i = 0; i < 2; i++) {
			zoom.button4Clicked(null);
			Bundle done = shadowOf(zoom).getNextStartedActivity().getBundleExtra("extra_mapset_criteria");
			// public land gets the two ranges 3-11 and 12-16, which do not overlap
			assertEquals("stpp", new String(done.getCharArray("map_types")));
			// Minimums follow the map_types order: streets 3, topo 12, then the two public land
			// entries 3 and 12.
			assertArrayEquals(new int[] {3, 12, 3, 12}, done.getIntArray("min_zoom_levels"));
			screen.pause().resume(); // back from the summary
		}
	}

	@Test
	public void summaryOpenedWithoutExtrasCloses() {
		// With no packId or name extras, the complete summary finishes during setup.
		assertTrue(Robolectric.buildActivity(ToolMapCacheCompleteSummary.class).setup().get().isFinishing());
	}

	@Test
	public void editSummaryPausesResumesViewsRenamesPurgesAndDeletes() throws Exception {
		// Two corners 0.05 degrees apart with zoom 10 to 18 give a pack with many tiles, so its
		// download is still running when the screen opens.
		GeoPoint[] big = {new GeoPoint(40.05, -105.05), new GeoPoint(40.0, -105.0)};
		final int id = mpm.createMapPack("Big", -1, big, new char[] {'s'}, new int[] {10}, new int[] {18});
		// getMapPack runs on a separate thread so the test can act while the pack downloads.
		new Thread() {
			public void run() {
				mpm.getMapPack(id, "Big", false, false);
			}
		}.start();
		waitFor(() -> mpm.downloadingPack(id));
		final ToolMapCacheEditSummary edit = start(ToolMapCacheEditSummary.class, packIntent(id, "Big"));
		waitFor(() -> visible(edit, R.id.button4));
		// While downloading, button4 shows the pause image. Clicking it stops the download with
		// fewer tiles than the total.
		assertEquals(R.drawable.button_pause, shadowOf(edit.findViewById(R.id.button4).getBackground()).getCreatedFromResId());
		edit.button4Clicked(null);
		waitFor(() -> !mpm.isBeingCanceled(id));
		final long paused = details(id)[0];
		assertTrue(paused < details(id)[1]);

		final ToolMapCacheEditSummary partial = start(ToolMapCacheEditSummary.class, packIntent(id, "Big"));
		// A new screen shows the paused count as "Map Tiles: paused/total".
		waitFor(() -> ((TextView) partial.findViewById(R.id.summaryTxt)).getText().toString().contains("Map Tiles: " + paused + "/"));
		assertTrue(visible(partial, R.id.button1));
		partial.button1Clicked(null);
		Intent review = shadowOf(partial).getNextStartedActivity();
		assertEquals(MapSetReviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(id, review.getLongExtra("packId", -1));
		partial.findViewById(R.id.nameTxt).performClick();
		// peek leaves the intent queued, so answer can take it and return the new name.
		assertEquals(DialogEditItem.class.getName(), shadowOf(partial).peekNextStartedActivity().getComponent().getClassName());
		answer(partial, new Intent().putExtra("itemValue", "Hike"));
		assertEquals(id, packId("Hike"));
		// button2 resumes the download and closes the screen. The test then cancels it, so the
		// next steps start from a stopped pack.
		partial.button2Clicked(null);
		assertTrue(partial.isFinishing());
		waitFor(() -> details(id)[0] > paused);
		mpm.cancelDownload(id);
		waitFor(() -> !mpm.isBeingCanceled(id));

		final ToolMapCacheEditSummary purge = start(ToolMapCacheEditSummary.class, packIntent(id, "Hike"));
		waitFor(() -> visible(purge, R.id.button3));
		// With the download stopped, button3 purges after confirmation: the downloaded count drops
		// to 0 but the pack keeps its id and name.
		purge.button3Clicked(null);
		answer(purge, null);
		waitFor(() -> purge.isFinishing());
		assertEquals(0, details(id)[0]);
		assertEquals(id, packId("Hike"));

		final ToolMapCacheEditSummary delete = start(ToolMapCacheEditSummary.class, packIntent(id, "Hike"));
		waitFor(() -> visible(delete, R.id.button4));
		// Here button4, shown as pause earlier, deletes the pack once confirmed.
		delete.button4Clicked(null);
		answer(delete, null);
		waitFor(() -> delete.isFinishing() && packId("Hike") == -1);
	}

	@Test
	public void completeSummaryViewsUpdatesPurgesRenamesAndDeletes() throws Exception {
		final int id = completePack("Peak", 11);
		// The total from column 1 is used later to check that the update refills every tile.
		final long total = details(id)[1];
		ToolMapCacheCompleteSummary view = start(ToolMapCacheCompleteSummary.class, packIntent(id, "Peak"));
		waitFor(() -> visible(view, R.id.button1));
		view.button1Clicked(null);
		Intent review = shadowOf(view).getNextStartedActivity();
		assertEquals(MapSetReviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(id, review.getLongExtra("packId", -1));

		view.findViewById(R.id.complete_nameTxt).performClick();
		answer(view, new Intent().putExtra("itemValue", "Summit"));
		assertEquals(id, packId("Summit"));

		final ToolMapCacheCompleteSummary update = start(ToolMapCacheCompleteSummary.class, packIntent(id, "Summit"));
		waitFor(() -> visible(update, R.id.button2));
		// button2, once confirmed, downloads the pack again until the downloaded count is back at
		// total.
		update.button2Clicked(null);
		answer(update, null);
		waitFor(() -> update.isFinishing() && !mpm.downloadingPack(id) && details(id)[0] == total);

		final ToolMapCacheCompleteSummary purge = start(ToolMapCacheCompleteSummary.class, packIntent(id, "Summit"));
		waitFor(() -> visible(purge, R.id.button3));
		// Purging empties the tiles, but the total stays the same, so the pack's extent is kept.
		purge.button3Clicked(null);
		answer(purge, null);
		waitFor(() -> purge.isFinishing() && details(id)[0] == 0);
		assertEquals(total, details(id)[1]);

		final ToolMapCacheCompleteSummary delete = start(ToolMapCacheCompleteSummary.class, packIntent(id, "Summit"));
		waitFor(() -> visible(delete, R.id.button4));
		delete.button4Clicked(null);
		answer(delete, null);
		waitFor(() -> delete.isFinishing() && packId("Summit") == -1);
	}

	@Test
	public void automaticTilesSummaryShowsSizesTrimsAndPurges() throws Exception {
		// Files go in the tile directory, so the trim and purge below delete real files, checked
		// with exists().
		File dir = WelvavexTileFilesystemProvider.WELVAVEX_MAP_PATH;
		dir.mkdirs();
		// Two streets tiles and one topo tile of 600000 bytes each give 1200000 bytes for streets
		// and 600000 for topo.
		char[] types = {'s', 's', 't'};
		for (int i = 0; i < 3; i++) {
			File f = new File(dir, "tile" + i);
			new FileOutputStream(f).close();
			mpm.insertTile(new WelvavexMapTile(new MapTile(10, 200 + i, 380), types[i]), f, "image/png", 600000);
		}
		// The automatic set's id is read from preferences after the inserts.
		int auto = PreferenceManager.getDefaultSharedPreferences(app).getInt("pref_automatic_cache_set_id", -1);
		final ToolMapCacheAutomaticTilesSummary act = start(ToolMapCacheAutomaticTilesSummary.class, new Intent().putExtra("packId", auto));
		final TextView streets = (TextView) act.findViewById(R.id.automatic_streetsKbTv);
		waitFor(() -> streets.getText().length() > 0);
		assertEquals(Formatter.formatShortFileSize(act, 1200000), streets.getText().toString());
		assertEquals(Formatter.formatShortFileSize(act, 600000), ((TextView) act.findViewById(R.id.automatic_topoKbTv)).getText().toString());

		act.findViewById(R.id.automatic_tableLayout2).performClick();
		// The value "1" becomes 1048576 bytes, 1024 times 1024. The 1800000 stored bytes then trim
		// to 600000, and tile0 is among the deleted files.
		answer(act, new Intent().putExtra("itemValue", "1"));
		assertEquals(1048576L, (long) ConfigurationManager.Maps.mapCacheSize.get());
		waitFor(() -> mpm.getUsedSpace() == 600000);
		assertFalse(new File(dir, "tile0").exists());

		// button3 with confirmation purges the rest, down to 0 bytes, including tile2.
		act.button3Clicked(null);
		answer(act, null);
		waitFor(() -> act.isFinishing() && mpm.getUsedSpace() == 0);
		assertFalse(new File(dir, "tile2").exists());
	}
}
