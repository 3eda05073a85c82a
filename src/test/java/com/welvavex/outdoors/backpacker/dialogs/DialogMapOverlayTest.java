/*
 * Checks the map layer dialogs against the default shared preferences. On open they show the
 * stored layer flags and map type. The left button writes the edited values back, finishes the
 * dialog and returns result code 2. DialogMapOverlay and MapCacheOverlay both fill
 * map_overlay_layout with rows that each hold a check_button. MapCacheOverlay keeps its flags
 * under keys prefixed with mapcache_.
 */
package com.welvavex.outdoors.backpacker.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.backpacker.map.MapCacheOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialogMapOverlayTest {

	/**
	 * Preferences are seeded and read through the test application's default store, the store the
	 * assertions expect the dialogs to use.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Takes the row'th child of map_overlay_layout and then the check_button inside it, so the
	 * order of rows in the layout decides which layer a test touches.
	 */
	private static CheckBox check(Activity dialog, int row) {
		return (CheckBox) ((LinearLayout) dialog.findViewById(R.id.map_overlay_layout)).getChildAt(row).findViewById(R.id.check_button);
	}

	@Test
	public void showsStoredLayersAndMapTypeAndLeftButtonSavesThem() {
		// commit() writes synchronously, so the values exist before the activity is built and read
		// in setup. The key behind row 2 is left unset on purpose.
		prefs.edit().putInt("pref_map_type", 3).putBoolean("pref_overlay_labels", false).putBoolean("pref_overlay_public_land", true).commit();
		DialogMapOverlay dialog = Robolectric.buildActivity(DialogMapOverlay.class).setup().get();

		Spinner mapType = (Spinner) dialog.findViewById(R.id.mapTypeSpinner);
		assertEquals(3, mapType.getSelectedItemPosition());
		assertFalse(check(dialog, 0).isChecked());
		assertTrue(check(dialog, 1).isChecked());
		assertTrue(check(dialog, 2).isChecked()); // never stored: its default

		// Row 2 is unchecked and the map type moved to position 1 before saving, so the assertions
		// below can only pass if the dialog writes these new values.
		check(dialog, 2).setChecked(false);
		mapType.setSelection(1);
		dialog.findViewById(R.id.left_button).performClick();

		// Each read uses the opposite of the expected value as its default, so an assertion fails
		// if the key was never written.
		assertFalse(prefs.getBoolean("pref_overlay_points", true));
		assertTrue(prefs.getBoolean("pref_overlay_public_land", false));
		assertEquals(1, prefs.getInt("pref_map_type", -1));
		assertTrue(dialog.isFinishing());
		assertEquals(2, shadowOf(dialog).getResultCode());
	}

	@Test
	public void mapCacheOverlayUsesTheMapCacheLayers() {
		MapCacheOverlay dialog = Robolectric.buildActivity(MapCacheOverlay.class).setup().get();

		// The map cache variant has four rows, one more than the rows touched in the first test.
		assertEquals(4, ((LinearLayout) dialog.findViewById(R.id.map_overlay_layout)).getChildCount());
		// Row 3 is the last row, and the assertion below ties it to mapcache_pref_overlay_tracks.
		check(dialog, 3).setChecked(false);
		dialog.findViewById(R.id.left_button).performClick();

		assertFalse(prefs.getBoolean("mapcache_pref_overlay_tracks", true));
		assertEquals(2, shadowOf(dialog).getResultCode());
	}
}
