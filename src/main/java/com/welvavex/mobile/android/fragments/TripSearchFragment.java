/*
 * Runs a paged trip search against a REST method, stores each page of results in a local SQLite
 * table through SQLiteTripManager, and lists them in a ListView. doSearch reads the filter indexes
 * saved in default shared preferences, clears old results and bumps searchNumber, then
 * searchTripsOnWeb sends a FindTrips request whose callback inserts the rows and posts to a
 * Handler. The Handler restores the controls and calls refreshResults to rebind the cursor.
 * Scrolling to the end calls searchMoreTripsOnWeb, which repeats the last request's filters at the
 * next offset while the shared total in ConfigurationManager.searchResultNum exceeds the stored
 * row count. onActivityCreated must run first, because it sets up the trip manager, views, arrays
 * and handler that every later call uses.
 */
package com.welvavex.mobile.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.welvavex.allsport.tripmanager.SQLiteTripManager;
import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.fragment.OutdoorsFragment;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.gps.GpsFixData;
import com.welvavex.mobile.gps.LocationManager;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.backpacker.android.TripDetailsActivity;
import com.welvavex.outdoors.backpacker.dialogs.DialogSearchFilters;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.ActivityManager;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.outdoors.gpsapp.restapi.FindTrips;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class TripSearchFragment extends OutdoorsFragment {

	/**
	 * The last* fields hold the parameters of the most recent request, so searchMoreTripsOnWeb can
	 * ask for the next page with the same filters; clearResults sets them all back to null.
	 */
	private Activity[] lastSelectedActivities;
	private String lastSelectedMinDist;
	private String lastSelectedMaxDist;
	private String lastSelectedMinDur;
	private String lastSelectedMaxDur;
	private String lastSelectedMinDif;
	private String lastSelectedMaxDif;
	private String lastSelectedMaxDistFromMe;
	private String lastLat;
	private String lastLon;
	private String lastSearchString;
	
	private SQLiteTripManager sqliteTM;

	/**
	 * Filled in onActivityCreated and indexed by the saved preference index; each min/max pair
	 * shares one index, so one stored choice selects both bounds.
	 */
	private CharSequence[] select_search_distance_min;
	private CharSequence[] select_search_distance_max;
	private CharSequence[] select_search_difficulty_min;
	private CharSequence[] select_search_difficulty_max;
	private CharSequence[] select_search_trailhead_max;
	
	/**
	 * Page size; a request at offset 25 asks for entries 25 through 49.
	 */
	private final int MAX_RESULTS_PER_SEARCH = 25;
	
	private SimpleCursorAdapter tripAdapter;
	private Cursor tripsCursor;
	
	private ListView searchResultsListView;
	
	/**
	 * Guards searchMoreTripsOnWeb so scroll events cannot start a second page request while one is
	 * pending; both flags are volatile because they are written from request callbacks.
	 */
	private volatile boolean searchInProgress;
	/**
	 * Once set, infinite scrolling stops asking for pages until clearResults resets it for a new
	 * search.
	 */
	private volatile boolean errorOccured;
	private Handler handler;

	private LinearLayout loadingBox;

	/**
	 * First visible row recorded while scrolling, restored after each refresh so appending a page
	 * does not jump the list back to the top.
	 */
	private int savedPosition;

	/**
	 * Counts the searches started by doSearch, so that replies to an earlier search are dropped.
	 */
	private volatile int searchNumber;

	public TripSearchFragment() {
		errorOccured = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
		return inflater.inflate(R.layout.trip_search_fragment, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast assumes the TripManager singleton is the SQLite-backed one; search results are
		// kept in its tables.
		sqliteTM = (SQLiteTripManager)TripManager.getInstance();
		
		select_search_distance_min = getResources().getTextArray(R.array.select_search_distance_min);
		select_search_distance_max  = getResources().getTextArray(R.array.select_search_distance_max);
		select_search_difficulty_min = getResources().getTextArray(R.array.select_search_difficulty_min);
		select_search_difficulty_max = getResources().getTextArray(R.array.select_search_difficulty_max);
		select_search_trailhead_max = getResources().getTextArray(R.array.select_search_trailhead_max);

		loadingBox = (LinearLayout)getActivity().findViewById(R.id.searchLoadingBox);
		searchResultsListView = (ListView) getActivity().findViewById(R.id.SearchTripList);
		// Endless loading: when the last row becomes visible and more results exist, the next page
		// is requested.
		searchResultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (hasMoreResults()) {
					if (!errorOccured() && (visibleItemCount > 0)) {
						// For example, first visible 20, visible count 5, total 25: 20 + 5 >= 25,
						// so the next page is fetched.
						if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
							searchMoreTripsOnWeb();
						}
						savedPosition = firstVisibleItem;
					}
				}
			}
		});
		
		final Button buttonSearch = (Button)getActivity().findViewById(R.id.buttonSearch);

		// Created on the thread that runs onActivityCreated, so the request callbacks post here
		// and all view updates happen on that thread.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The controls are reset before the activity check, so a reply that arrives late
				// still clears the in-progress flag.
				searchInProgress = false;
				buttonSearch.setEnabled(true);
				loadingBox.setVisibility(View.GONE);
				searchResultsListView.setVisibility(View.VISIBLE);
				if(getActivity() == null){
                    //activity was already destroyed,
                    //so there is nothing left to update
                    return;
                }
				// Success messages carry no object; failure messages carry the Exception in obj.
				if((msg.obj==null) || !(msg.obj instanceof Exception)){
					refreshResults();
				}
				else{
					Exception e = (Exception)msg.obj;
					// A WelvavexException shows its own message; any other exception shows the
					// generic search error.
					if (e instanceof WelvavexException) {
						((WelvavexBaseActivity)getActivity()).showToast(((WelvavexException) e).getMessage());
					}
					else {
						((WelvavexBaseActivity)getActivity()).showToast(R.string.error_search);
					}
				}
			}
		};
		
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until the handler gets a reply or doSearch returns early.
				buttonSearch.setEnabled(false);
				doSearch();
			}
		});
		
		Button buttonFilters = (Button)getActivity().findViewById(R.id.buttonFilters);
		
		buttonFilters.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogSearchFilters(getActivity(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The summary is refreshed first so the label matches the filters the
							// new search uses.
							updateFiltersList();
							doSearch();
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							dialog.dismiss();
							break;
						}
					}
				}).show();
			}
		});

		// Shows the saved filters as soon as the screen opens.
		updateFiltersList();
	}

	private void doSearch(){
		// Must come first: it bumps searchNumber so replies to an older search are dropped, and
		// empties the results table so paging starts from offset zero.
		clearResults();
		
		loadingBox.setVisibility(View.VISIBLE);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", 0);
		int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
		int difficultyPreferenceIndex  = prefs.getInt("search_filters_difficulty_index", 0);
		int trailHeadPreferenceIndex = prefs.getInt("search_filters_trailhead_index", 0);

		Activity[] activities = new Activity[1];
		activities[0] = getOutdoorsApplication().getCurrentActivity();

		// Index 0 means no activity filter and sends null; index n selects getActivities().get(n -
		// 1).
		if (activityPreferenceIndex <= 0){
			activities = null;
		} else{
			activities[0] = ActivityManager.getActivities().get(activityPreferenceIndex - 1);
		}

		String lat = null;
		String lon = null;

		// A location is only required when a trailhead distance filter is set; without a fix and
		// with no such filter, lat and lon stay null and the search goes on.
		GpsFixData currentPosition = LocationManager.getActiveLocationManager().getFastFixPosition();
		if(currentPosition!=null){
			lat = String.valueOf(currentPosition.getLatitude());
			lon = String.valueOf(currentPosition.getLongitude());
		}
		else{
			if(trailHeadPreferenceIndex > 0){
				((WelvavexBaseActivity)getActivity()).showToast(R.string.error_cantSearchNoLocation);
				// no search is started, so restore the controls
				getActivity().findViewById(R.id.buttonSearch).setEnabled(true);
				loadingBox.setVisibility(View.GONE);
				searchResultsListView.setVisibility(View.VISIBLE);
				return;
			}
		}

		String searchString = ((EditText)getActivity().findViewById(R.id.searchEditText)).getText().toString();

		// Duration bounds are sent as null; the first page always starts at offset 0.
		searchTripsOnWeb(0,
				MAX_RESULTS_PER_SEARCH,
				searchString,
				activities,
				select_search_distance_min[distancePreferenceIndex].toString(),
				select_search_distance_max[distancePreferenceIndex].toString(),
				null,
				null,
				select_search_difficulty_min[difficultyPreferenceIndex].toString(),
				select_search_difficulty_max[difficultyPreferenceIndex].toString(),
				select_search_trailhead_max[trailHeadPreferenceIndex].toString(),
				lat,
				lon);

	}
	
	/**
	 * Builds a comma-separated summary of the filters whose index is not 0, e.g. an activity and a
	 * difficulty give "name, label"; with all indexes 0 the label is emptied.
	 */
	private void updateFiltersList(){
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int activityPreferenceIndex = prefs.getInt("search_filters_activity_index", 0);
		int distancePreferenceIndex = prefs.getInt("search_filters_distance_index", 0);
		int difficultyPreferenceIndex  = prefs.getInt("search_filters_difficulty_index", 0);
		int trailHeadPreferenceIndex = prefs.getInt("search_filters_trailhead_index", 0);
		
		StringBuffer filtersString = new StringBuffer();
		
		if(activityPreferenceIndex != 0){
			filtersString.append(ActivityManager.getActivities().get(activityPreferenceIndex-1).getName());
		}
		
		if(distancePreferenceIndex != 0){
			if (filtersString.length() > 0) {
				filtersString.append(", ");
			}
			filtersString.append(getResources().getStringArray(R.array.select_search_distance)[distancePreferenceIndex]);
		}
		
		if(difficultyPreferenceIndex != 0){
			if (filtersString.length() > 0) {
				filtersString.append(", ");
			}
			filtersString.append(getResources().getStringArray(R.array.select_search_difficulty)[difficultyPreferenceIndex]);
		}
		
		if(trailHeadPreferenceIndex != 0){
			if (filtersString.length() > 0) {
				filtersString.append(", ");
			}
			filtersString.append(getResources().getStringArray(R.array.select_search_trailhead)[trailHeadPreferenceIndex]);		
		}

		TextView filtersList = (TextView)getActivity().findViewById(R.id.filtersList);
		filtersList.setText(filtersString.toString());
		
	}

	private void searchTripsOnWeb(int offset, int maxResults, String searchString, Activity selectedActivities[], 
			String minDist, String maxDist, String minDur, String maxDur,
			String minDif, String maxDif, String maxDistFromMe, String lat, String lon){
		// Set before the request so the scroll listener cannot start another page in the meantime.
		searchInProgress = true;
		// Captures the current search number; each callback drops its reply if doSearch has
		// started a newer search since.
		final int search = searchNumber;
		RestAPISuccessFailureListener callBack = new RestAPISuccessFailureListener() {
			
			@Override
			public void onRestAPIMethodCallSuccess(RestAPIMethod method) {
				if (search != searchNumber) {
					return;
				}
				sqliteTM.insertTripResults(((FindTrips)method).getResults());
				// The total is capped at 1000, so hasMoreResults stops paging at 1000 rows even if
				// the server reports more.
				ConfigurationManager.searchResultNum.set(((((FindTrips)method).getResultNum()<1000) ?((FindTrips)method).getResultNum():1000) );
				handler.sendEmptyMessage(0);
			}
			
			@Override
			public void onRestAPIMethodCallFailure(RestAPIMethod restAPIMethod, Exception e) {
				if (search != searchNumber) {
					return;
				}
				// Set before the message is posted, so scrolling stops requesting pages after a
				// failure.
				errorOccured = true;
				Message errorMsg = new Message();
				errorMsg.obj = e;
				handler.sendMessage(errorMsg);
			}
		};
		
		// Remembered here so the next page reuses exactly these parameters.
		lastSearchString = searchString;
		lastSelectedActivities = selectedActivities;
		lastSelectedMinDist = minDist;
		lastSelectedMaxDist = maxDist;
		lastSelectedMinDur = minDur;
		lastSelectedMaxDur = maxDur;
		lastSelectedMinDif = minDif;
		lastSelectedMaxDif = maxDif;
		lastSelectedMaxDistFromMe = maxDistFromMe;
		lastLat = lat;
		lastLon = lon;
		
		// The end index is inclusive: offset + maxResults - 1.
		FindTrips findTripsMethod = new FindTrips(callBack, 
				searchString, 
				offset, 
				(offset + maxResults -1),
				selectedActivities, 
				minDist, 
				maxDist, 
				minDur, 
				maxDur, 
				minDif, 
				maxDif, 
				maxDistFromMe, 
				lat, 
				lon);
		
		findTripsMethod.execute(true);
	}
	
	/**
	 * The offset is the number of rows already stored, so with 25 stored the next request covers
	 * 25 through 49; nothing happens while a request is pending.
	 */
	public void searchMoreTripsOnWeb(){
		if(!searchInProgress){
			searchTripsOnWeb(sqliteTM.getTripSearchResultCount(), MAX_RESULTS_PER_SEARCH,
					lastSearchString,
					lastSelectedActivities, 
					lastSelectedMinDist, 
					lastSelectedMaxDist, 
					lastSelectedMinDur, 
					lastSelectedMaxDur, 
					lastSelectedMinDif, 
					lastSelectedMaxDif, 
					lastSelectedMaxDistFromMe, 
					lastLat, 
					lastLon);
		}
	}
	
	/**
	 * Compares the capped total reported by the last reply with the stored row count; after
	 * clearResults the total is 0, so this is false until a reply arrives.
	 */
	public boolean hasMoreResults(){
		return (ConfigurationManager.searchResultNum.get() > sqliteTM.getTripSearchResultCount());
	}
	
	public boolean errorOccured(){
		return errorOccured;
	}
	
	private void clearResults(){
		searchResultsListView.setVisibility(View.GONE);
		// Resets the shared total so no page is requested until the new search's first reply sets
		// it.
		ConfigurationManager.searchResultNum.set(0L);
		sqliteTM.clearTripSearchResults();
		errorOccured = false;
		searchNumber++;
		savedPosition = 0;
		
		lastSearchString = null;
		lastSelectedActivities = null;
		lastSelectedMinDist = null;
		lastSelectedMaxDist = null;
		lastSelectedMinDur = null;
		lastSelectedMaxDur = null;
		lastSelectedMinDif = null;
		lastSelectedMaxDif = null;
		lastSelectedMaxDistFromMe = null;
		lastLat = null;
		lastLon = null;
	}
	
	public void refreshResults() {
		// The previous cursor is closed before a new one replaces it.
		if(tripsCursor != null){
			tripsCursor.close();
		}
		tripsCursor = ((SQLiteTripManager)TripManager.getInstance()).getAllTripSearchResultsCursor();
        
        // Shown on every refresh that finds no rows, including after an empty first page.
        if(tripsCursor.getCount() == 0){
            ((WelvavexBaseActivity)getActivity()).showToast(R.string.no_results);
        }
        // The adapter is built once; later refreshes only swap in the new cursor.
        if (tripAdapter==null){
	        // The from and to arrays are empty because getView binds the columns itself.
	        tripAdapter = new SimpleCursorAdapter(getActivity(), 
	        							               R.layout.list_item_trip_product, 
	        							               tripsCursor, 
	        							               new String[] {}, new int[] {})
	        {
	        	@Override
	        	public View getView(final int position, View convertView, ViewGroup parent){
	        		UnitFormatter unitFormatter = new UnitFormatter();
	        		View v = convertView;
	        		if (v == null) {
	        			LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        			v = vi.inflate(R.layout.list_item_trip_product, null);
	        		}
	        		// Rows read from the tripsCursor field, moved to the requested position, so
	        		// the cursor must be the one the adapter holds.
	        		tripsCursor.moveToPosition(position);
	        		final int serverId = tripsCursor.getInt(tripsCursor.getColumnIndex("server_id"));
	        		TextView tripName = (TextView) v.findViewById(R.id.tripName);
	        		tripName.setText(tripsCursor.getString(tripsCursor.getColumnIndex("name")));
	        		TextView tripDescription = (TextView) v.findViewById(R.id.tripStats);
	        		// The stats line is the formatted total distance, ": ", then the activity's
	        		// name looked up by its id.
	        		tripDescription.setText(unitFormatter.getDistanceValue(tripsCursor.getLong(tripsCursor.getColumnIndex("total_distance"))) 
	        				+ ": " 
	        				+ ActivityManager.getActivityById(tripsCursor.getInt(tripsCursor.getColumnIndex("activity"))).getName());
	        		v.setOnClickListener(new View.OnClickListener() {
	        			@Override
	        			public void onClick(View v) {
	        				// Only serverId identifies the trip; tripId and productId are passed
	        				// as -1.
	        				Intent tripViewIntent = new Intent(getActivity(), getTripViewClass());
	        				tripViewIntent.putExtra("tripId", -1);
	        				tripViewIntent.putExtra("serverId", serverId);
	        				tripViewIntent.putExtra("productId", -1);
	        				startActivity(tripViewIntent);
	        			}
	        		});
	        		
	        		return v;
	        	}
	        };
	        searchResultsListView.setAdapter(tripAdapter);
        }else{
        	tripAdapter.changeCursor(tripsCursor);
        }
		
		// Restores the scroll position recorded by the scroll listener, 0 for a new search.
		searchResultsListView.setSelection(savedPosition);
	}

	@Override
	public void onDestroy() {
		// Releases the results cursor when the fragment is destroyed.
		if (tripsCursor != null) {
			tripsCursor.close();
		}
		super.onDestroy();
	}

	/**
	 * Target activity opened when a result is tapped; subclasses can override it to open another
	 * screen.
	 */
	protected Class getTripViewClass(){
		return TripDetailsActivity.class;
	}
	
}
