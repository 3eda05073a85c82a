/*
 * First step of the map pack wizard, where the user names the pack and ticks the map types to
 * cache. Checkbox states start from the default shared preferences and are written back when Next
 * is pressed, so the last choice is remembered. Next turns the ticked boxes into a char array of
 * type letters plus zero-filled min and max zoom arrays of the same length. It stores these with
 * the trimmed name in the criteria bundle that came with the intent, then opens the zoom level
 * screen at type index 0. onResume decides whether the public land boundaries box may stay ticked,
 * based on login and subscription expiry.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.util.DateTime;

import com.welvavex.outdoors.backpacker.map.MapCacheRegionSelectActivity;
import java.util.ArrayList;

public class ToolMapCacheEditMapTypes extends UtilBarMultiButtonActivity
{

    /**
     * Bundle keys shared with the later wizard screens, which read the name, type letters and zoom
     * arrays back under these names.
     */
    public static final String MAP_SET_NAME = "map_set_name";
    public static final String MAP_TYPES = "map_types";
    public static final String MIN_ZOOM_LEVELS = "min_zoom_levels";
    public static final String MAX_ZOOM_LEVELS = "max_zoom_levels";

    private EditText mapSetName;
    /**
     * Default name offered in the name field, taken from the launching intent's extras.
     */
    private CharSequence nextMapSetName;

    /**
     * Checkbox to select streets map type
     */
    private CheckBox m_cbStreets;

    /**
     * Checkbox to select aerial map type
     */
    private CheckBox m_cbAerial;

    /**
     * Checkbox to select hybrid map type
     */
    private CheckBox m_cbHybrid;

    /**
     * Checkbox to select topo map type
     */
    private CheckBox m_cbTopo;

    /**
     * Checkbox to select terrain map type
     */
    private CheckBox m_cbTerrain;


	/**
	 * Unlike the five map type boxes, this one is only recorded when at least one of them is also
	 * ticked.
	 */
	private CheckBox m_cbPublicLandBoundaries;

	/**
	 * Consulted in onResume for the subscription expiry that gates the public land boundaries box.
	 */
	private SQLitePurchaseManager	purchaseManager;


    @Override
    protected String getViewTitle()
    {
        return getString(R.string.map_cache);
    }


    @Override
    protected int utilViewLayout()
    {
        return R.layout.map_cache_edit_map_types;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    	purchaseManager = getOutdoorsApplication().getPurchaseManager();

    	// The launching intent must carry extras, or getExtras() returns null and this line
    	// throws.
    	nextMapSetName = getIntent().getExtras().getString("nextMapSetName");

        //Enable the next button
        button4.setBackgroundResource(R.drawable.button_next);
        button4.setVisibility(View.VISIBLE);

        // setupViews runs in onCreate, which Android calls before onResume, so the checkbox fields
        // exist when onResume attaches its listeners.
        setupViews();
    }

	@Override
	public void onResume()
	{
		super.onResume();

		long exp = purchaseManager.getExpiration(1L);

		// Valid only while the expiration lies in the future; an expiration equal to the current
		// time already counts as lapsed.
		boolean isPlbValid =  exp > (new DateTime().getTime()) ;

		// A CheckBox toggles its state before its click listener runs, so these listeners undo the
		// tick and show a message. Login is checked first, so a logged-out user gets the login
		// message even when a subscription is valid.
		if(!getLoginManager().isUserLoggedIn()) {
			m_cbPublicLandBoundaries.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_cbPublicLandBoundaries.setChecked(false);
					Toast.makeText(getApplicationContext(), R.string.login_or_register_landaccess, Toast.LENGTH_SHORT).show();
				}
			});
		} else if(!isPlbValid) {
			m_cbPublicLandBoundaries.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					m_cbPublicLandBoundaries.setChecked(false);
					Toast.makeText(getApplicationContext(), R.string.no_valid_plb_subscription_msg, Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// The empty listener replaces any blocking listener set on an earlier resume, so ticks
			// stick once login and subscription are both valid.
			m_cbPublicLandBoundaries.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					//do nothing, it is enabled, take it as toggle
				}
			});
		}
	}

    protected void setupViews()
    {

		mapSetName = (EditText)findViewById(R.id.map_tiles_types_name);

		mapSetName.setText(nextMapSetName);

        /*
         * Checkbox to select street map type
         */
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);

        m_cbStreets = (CheckBox) findViewById(R.id.checkbox_streets);

        // Each box starts from its saved preference and defaults to unticked when no preference
        // exists yet.
        m_cbStreets.setChecked(sp.getBoolean(getString(R.string.pref_map_cache_type_s), false));

        /*
         * Checkbox to select aerial map type
         */
        m_cbAerial = (CheckBox) findViewById(R.id.checkbox_aerial);

        m_cbAerial.setChecked(sp.getBoolean(getString(R.string.pref_map_cache_type_a), false));


        /*
         * Checkbox to select hybrid map type
         */
        m_cbHybrid = (CheckBox) findViewById(R.id.checkbox_hybrid);
        m_cbHybrid.setChecked(sp.getBoolean(getString(R.string.pref_map_cache_type_h), false));

   /*
         * Checkbox to select topo map type
         */
        m_cbTopo = (CheckBox) findViewById(R.id.checkbox_topo);

        m_cbTopo.setChecked(sp.getBoolean(getString(R.string.pref_map_cache_type_t), false));

    	/*
         * Checkbox to select terrain map type
         */
        m_cbTerrain = (CheckBox) findViewById(R.id.checkbox_terrain);

        m_cbTerrain.setChecked(sp.getBoolean(getString(R.string.pref_map_cache_type_r),  false));

        m_cbPublicLandBoundaries = (CheckBox) findViewById(R.id.public_land_boundaries);
        m_cbPublicLandBoundaries.setChecked(sp.getBoolean(getString(R.string.pref_map_cache_type_p), false));
    }

    @Override
    public void button4Clicked(View sender)
    {
    	// Whitespace-only names count as empty. This early return also skips the preference commit
    	// at the end, so nothing is saved.
    	if(mapSetName.getText().toString().trim().length() == 0)
    	{
    		Toast.makeText(this, R.string.enter_map_set_name_hint, Toast.LENGTH_SHORT).show();
    		return;
    	}


        /*
         * get the options selected to update the persistent storage
         */
        ArrayList<Character> mapTypeList = new ArrayList<Character>();

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = sp.edit();

        // Types are appended in a fixed order (streets, aerial, hybrid, topo, terrain), so ticking
        // topo and then streets still yields 's' before 't'.
        if (m_cbStreets.isChecked())
        {
            mapTypeList.add(Character.valueOf('s'));
            editor.putBoolean(getString(R.string.pref_map_cache_type_s), true);
        }
        else
        {
            editor.putBoolean(getString(R.string.pref_map_cache_type_s), false);
        }

        if (m_cbAerial.isChecked())
        {
            mapTypeList.add(Character.valueOf('a'));
            editor.putBoolean(getString(R.string.pref_map_cache_type_a), true);
        }
        else
        {
            editor.putBoolean(getString(R.string.pref_map_cache_type_a), false);
        }

        if (m_cbHybrid.isChecked())
        {
            mapTypeList.add(Character.valueOf('h'));
            editor.putBoolean(getString(R.string.pref_map_cache_type_h), true);
        }
        else
        {
            editor.putBoolean(getString(R.string.pref_map_cache_type_h), false);
        }

        if (m_cbTopo.isChecked())
        {
            mapTypeList.add(Character.valueOf('t'));
            editor.putBoolean(getString(R.string.pref_map_cache_type_t), true);
        }
        else
        {
            editor.putBoolean(getString(R.string.pref_map_cache_type_t), false);
        }

        if (m_cbTerrain.isChecked())
        {
            mapTypeList.add(Character.valueOf('r'));
            editor.putBoolean(getString(R.string.pref_map_cache_type_r), true);
        }
        else
        {
            editor.putBoolean(getString(R.string.pref_map_cache_type_r), false);
        }


        /*
         * notify user if no map type is selected
         */
        if (mapTypeList.size() == 0)
        {
            Toast.makeText(this, R.string.select_map_types_hint, Toast.LENGTH_SHORT).show();
        }
        else
        {

            if (m_cbPublicLandBoundaries.isChecked())
            {
                // 'p' always comes last, so streets, topo and public give the array ['s','t','p'].
                mapTypeList.add(Character.valueOf('p'));
                editor.putBoolean(getString(R.string.pref_map_cache_type_p), true);
            }
            else
            {
                editor.putBoolean(getString(R.string.pref_map_cache_type_p), false);
            }

            char[] mapTypes = new char[mapTypeList.size()];

            for (int i = 0; i < mapTypeList.size(); i++)
            {
                mapTypes[i] = mapTypeList.get(i).charValue();

            }

            // New int arrays are zero-filled, so every zoom entry starts at 0, one per type
            // letter, matching the parallel layout the download summary reads.
            int[] maxZoomLevels = new int[mapTypes.length];
            int[] minZoomLevels = new int[mapTypes.length];

            //Go to next page to configure the zoom levels per map set
            Bundle mapSetCriteria = getIntent().getExtras().getBundle(MapCacheRegionSelectActivity.EXTRA_MAPSET_CRITERIA);

            //add on next page the new values
            mapSetCriteria.putCharArray(MAP_TYPES, mapTypes);
            mapSetCriteria.putIntArray(MAX_ZOOM_LEVELS, maxZoomLevels);
            mapSetCriteria.putIntArray(MIN_ZOOM_LEVELS, minZoomLevels);
            mapSetCriteria.putString(MAP_SET_NAME, mapSetName.getText().toString().trim());


    		Intent i = new Intent(ToolMapCacheEditMapTypes.this, ToolMapCacheEditMapZoomLevels.class);
    		i.putExtra(MapCacheRegionSelectActivity.EXTRA_MAPSET_CRITERIA, mapSetCriteria);
    		i.putExtra(ToolMapCacheEditMapZoomLevels.EXTRA_MAP_TYPE_IDX, 0);
    		startActivity(i);

        }

        // Runs after either branch, so the ticked choices persist even when no type was selected
        // and the screen did not advance.
        editor.commit();
    }

}
