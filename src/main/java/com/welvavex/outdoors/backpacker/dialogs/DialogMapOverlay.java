package com.welvavex.outdoors.backpacker.dialogs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.dialogs.DialogActivity;

/**
 * Dialog box for choosing map overlay.
 */
public class DialogMapOverlay extends DialogActivity {

	/**
	 * Map type spinner.
	 */
	private Spinner mapTypeSpinner;

	private SharedPreferences prefs;

	private String prefMapType;

	CharSequence[] overlayPrefs;
	CheckBox[] overlayChecks;

	protected String publicLandPref;


	/**
	 * Get view title.
	 * 
	 * @return the title
	 */
	@Override
	protected String getViewTitle() {
		return getString(R.string.overlay_label);
	}


	@Override
	protected int utilViewLayout() {
		return R.layout.dialog_overlays;
	}


	@Override
	public void leftClicked(View view) {
		updateMapConfig();
		// Preferences and map type are written before the result code 2 is returned.
		setResult(RESULT_CANCELED + 2);
		finish();
	}


	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle instance) {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onCreate(instance);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefMapType = getString(R.string.pref_map_type);
		// get the spinner from the xml.
		mapTypeSpinner = findViewById(R.id.mapTypeSpinner);
		// create an adapter to describe how the items are displayed, adapters are used in several places in android.
		// There are multiple variations of this, but this is the basic variant.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mapTypeNames,
				R.layout.item_spinner);
		// set the spinners adapter to the previously created one.
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapTypeSpinner.setAdapter(adapter);
		// The stored value is a position in mapTypeNames; the first map type when the preference
		// was never written, as on the map screens.
		mapTypeSpinner.setSelection(prefs.getInt(prefMapType, 0));
		setupOverlays();
	}


	/**
	 * Subclasses can override this to use different preference, default and name arrays.
	 */
	protected void setupOverlays() {
		setupOverlays(R.array.overlay_prefs, R.array.overlay_defaults, R.array.overlay_names);
	}


	private void updateMapConfig() {
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Index i of overlayPrefs must match overlayChecks[i]; each key gets the box state.
		for (int i = 0; i < overlayPrefs.length; ++i) {
			prefEditor.putBoolean((String) overlayPrefs[i], overlayChecks[i].isChecked());
		}
		prefEditor.commit();
		// The map type is passed as a spinner position, so it depends on the order of
		// mapTypeNames.
		getBaseApplication().changeMapType(mapTypeSpinner.getSelectedItemPosition(), this);
	}


	/**
	 * The three arrays are parallel: entry i is a preference key, its default ("true" or anything
	 * else for false) and its label. The loop follows prefsId, so defaults and names need at least
	 * as many entries.
	 */
	protected void setupOverlays(int prefsId, int defaultsId, int overlay_names) {
		overlayPrefs = getResources().getTextArray(prefsId);
		CharSequence[] overlayNames = getResources().getTextArray(overlay_names);
		LinearLayout overlaysView = findViewById(R.id.map_overlay_layout);
		overlayChecks = new CheckBox[overlayNames.length];
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		CharSequence[] overlayDefaults = getResources().getTextArray(defaultsId);
		for (int i = 0; i < overlayPrefs.length; ++i) {
			View view = inflater.inflate(R.layout.item_checkable, null);
			TextView label = view.findViewById(R.id.item_label);
			label.setText(overlayNames[i]);
			view.setId(i);
			CheckBox button = view.findViewById(R.id.check_button);
			overlayChecks[i] = button;
			// A stored value wins and the default counts only for keys never written; otherwise
			// the box stays unchecked.
			if (prefs.getBoolean((String) overlayPrefs[i], overlayDefaults[i].equals("true")))
				button.setChecked(true);
			overlaysView.addView(view);
		}
	}
}
