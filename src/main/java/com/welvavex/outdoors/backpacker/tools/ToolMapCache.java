package com.welvavex.outdoors.backpacker.tools;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.backpacker.map.MapCacheRegionSelectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * Lists the map packs other than the automatic cache set, shows the automatic tiles size and a
 * storage bar, and rebuilds the list when map pack broadcasts arrive.
 */
public class ToolMapCache extends UtilBarMultiButtonActivity {

	/*
	 * Map Pack size information
	 */
	private long automaticTilesSize;
	/**
	 * Written on worker threads: automaticTilesSize by getAutomaticCacheSizeStr, manualTilesSize
	 * by getMemoryBarInfo. The memory bar labels read both.
	 */
	private long manualTilesSize;

	@Override
	protected String getViewTitle() {
		return getString(R.string.map_cache);
	}

	@Override
	protected int utilViewLayout() {
		return R.layout.map_cache;
	}

	/*
	 * Constants used to start a new activity to edit the map cache or see the
	 * summary of a specific map pack
	 */
	private final int EDIT_MAP_CACHE = 0;
	/**
	 * Request code 0 (EDIT_MAP_CACHE) with RESULT_OK is the only result onActivityResult keeps
	 * from the superclass.
	 */
	private final int CACHE_SUMMARY = 1;

	/*
	 * View holding a list map cache entries
	 */
	private ListView mapCacheListView;

	/* Map pack manager */
	private MapPackManager mapPackMgr;

	/*
	 * Progress dialog displayed while updating the map cache list
	 */
	private ProgressDialog progressDialog;

	/*
	 * Automatic tiles id
	 */
	private int automatic_cache_set_id;

	/*
	 * Auxiliary class representing a map pack
	 */
	private class ItemFieldCollection {
		private String name;
		private int packId;
		private double size;
		private int statusImageId;
		private double percentageDone;
		private String status;
	}

	/* Map Pack list itens */
	private ArrayList<ItemFieldCollection> rowsFields;
	/*
	 * Map between a map pack id and the id of it's row
	 */
	private HashMap<Integer, Integer> packId2RowIdx;

	/*
	 * Broadcast receivers
	 */
	private BroadcastReceiver mapPackUpdatedBCReceiver,
			mapPackAddedBCReceiver, mapPackDeletedBCReceiver;

	/*
	 * Scroll location of the map cache list
	 */
	protected int savedPosition;

	/*
	 * Name to be used for the next map cache set
	 */
	private String nextMapSetName;
	
	/* Thread lock */
	private final Object lock = new Object();
	
	/*
	 * Set up the activity 
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		/* Enable button 1 to show the help page */
		button1.setVisibility(android.view.View.VISIBLE);
		button1.setBackgroundResource(R.drawable.button_help);
		
		/* Enable button 2 to add a new map pack */
		button2.setVisibility(android.view.View.VISIBLE);
		button2.setBackgroundResource(R.drawable.button_add);

		/* Map pack manager */
		mapPackMgr = ((OutdoorsApplication) getApplication()).getMapPackManager();

		/* Get the map cache list of map packs */
		mapCacheListView = (ListView) findViewById(R.id.cache_map_tiles_list);

		/* Automatic tiles id */
		automatic_cache_set_id = PreferenceManager.getDefaultSharedPreferences(this).getInt(
				"pref_automatic_cache_set_id", -1);

		/*
		 * Cancelling the dialog closes the activity
		 */
		progressDialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
		// The dialog can be cancelled so the user can leave while loading; cancelling finishes the
		// activity.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		progressDialog.setMessage(getString(R.string.loading));
	}

	@Override
	protected void onStart() {
		
		super.onStart();
		started = true;
		
		// The runnable below dismisses the dialog only if it is still showing, because cancelling
		// or onStop may already have closed it.
		progressDialog.show();
		
		new Thread() {
			public void run() {
				// Database and file system queries run off the UI thread; only the view updates go
				// through runOnUiThread.
				final ArrayAdapter<ItemFieldCollection> adapter = getAdapter(-1);
				// Must run before getMemoryBarInfo, which reads the automaticTilesSize this call
				// sets.
				final String autoCacheSizeStr = getAutomaticCacheSizeStr();
				final double[] memBarInfo = getMemoryBarInfo();
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (adapter != null) {
							setupMapPacksListView(adapter);
						}
						if (autoCacheSizeStr != null) {
							((TextView) findViewById(R.id.automatic_cache_size))
									.setText(autoCacheSizeStr);
						}
						setupAutomaticTilesView();
						updateMemoryBar(memBarInfo[0], memBarInfo[1], memBarInfo[2]);
						// Registered only after a full load, because a single-pack update looks up
						// packId2RowIdx, which only the -1 load creates. A load that ends after
						// onStop registers nothing; the next onStart loads again.
						if (started) {
							setupBroadcastReceivers();
							receiversRegistered = true;
						}

						if (progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
				});
			}
		}.start();
	}	
	
	private volatile boolean receiversRegistered;
	private volatile boolean started;
	
	@Override
	protected void onStop() {
		started = false;
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so the flag guards it.
		if(receiversRegistered){
			tearDownBroadcastReceivers();
			receiversRegistered = false;
		}
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		super.onStop();
	}

	/*
	 * Set the map cache adapter
	 */
	private ArrayAdapter<ItemFieldCollection> getAdapter(
			int packIdToUpdate) {
		
		// -1 rebuilds every row except the automatic set and replaces rowsFields and
		// packId2RowIdx. Any other id refreshes that pack's existing row in place. Returns null
		// without a manager.
		ArrayAdapter<ItemFieldCollection> adapter = null;

		if (mapPackMgr == null) {
			return null;
		}

		Cursor mapPackCursor = null;
		if (packIdToUpdate == -1) {
			mapPackCursor = mapPackMgr.getMapPacksCursorExcluding(automatic_cache_set_id);
		} else {
			Vector<Integer> id = new Vector<Integer>(1);
			id.addElement(packIdToUpdate);
			mapPackCursor = mapPackMgr.getMapPacksCursor(id);
		}

		try {
			// onStart and every broadcast start their own thread, so rebuilds of the shared lists
			// are serialised here.
			synchronized (lock) {
				// With 3 listed packs the next name is "Map Tiles 4".
				if (packIdToUpdate == -1) {
					rowsFields = new ArrayList<ItemFieldCollection>(
							mapPackCursor.getCount());
					packId2RowIdx = new HashMap<Integer, Integer>(
							rowsFields.size());
	
					// Get the next map cache set name
					nextMapSetName = "Map Tiles " + (mapPackCursor.getCount() + 1);
				}
				
				// For each map pack
				while (mapPackCursor.moveToNext()) {
					// Get the current pack id
					int packId = mapPackCursor.getInt(mapPackCursor
							.getColumnIndex("_id"));
	
					// Reusing the existing row object means a single-pack update changes the
					// object the adapter already holds.
					ItemFieldCollection mapPackDetails = null;
	
					// check if we already have the pack details for the current pack id
					Integer rowIdx = packId2RowIdx.get(packId);
	
					// If no details for current pack id
					if (rowIdx == null) {
						// Create the pack details
						mapPackDetails = new ItemFieldCollection();
					} else {
						// Get the pack details
						mapPackDetails = rowsFields.get(rowIdx);
					}
	
					// Get the map pack name
					mapPackDetails.name = mapPackCursor.getString(mapPackCursor
							.getColumnIndex("name"));
					
					// Get pack Id
					mapPackDetails.packId = packId;
	
					int numOfTilesDownloaded = 0;
					int totalNumOfTiles = 0;
					
					int currentSize = 0;
					
					// Get the map pack details cursor
					Cursor mapPackDetailsCursor = mapPackMgr.getPackDetailsCursor(packId);
					try {
						// Columns are downloaded tiles, total tiles and bytes used. If no row
						// comes back all stay 0, which gives the "none" icon.
						if (mapPackDetailsCursor.moveToFirst()) {
							// Get how many tiles in the map pack have been downloaded
							numOfTilesDownloaded = mapPackDetailsCursor.getInt(0);
		
							// Get how many tiles belong to the map pack
							totalNumOfTiles = mapPackDetailsCursor.getInt(1);
		
							// Get the total size in bytes that the map pack is taking
							currentSize = mapPackDetailsCursor.getInt(2);
						}
		
						// Set this pack size
						mapPackDetails.size = currentSize;
		
						// check if the current map pack is being downloaded
						boolean downloading = (mapPackMgr.downloadingPack(packId));
		
						// Downloading takes precedence over the tile counts. Downloaded >= total
						// counts as complete.
						int statusImage = 0;
		
						// If the current map pack is being downloaded set the correct icon
						if (downloading) {
							statusImage = R.drawable.cache_syncing;
						} else if (numOfTilesDownloaded == 0) {
							// If none tiles have been downloaded set the correct icon
							statusImage = R.drawable.cache_none;
						} else {
							if (numOfTilesDownloaded < totalNumOfTiles) {
								// If some tiles have been downloaded set the correct icon
								statusImage = R.drawable.cache_partial;
							} else {
								// If all tiles have been downloaded set the correct icon
								statusImage = R.drawable.cache_complete;
							}
						}
		
						// Set the correct icon
						mapPackDetails.statusImageId = statusImage;
		
						double percentageDone = 0;
		
						String status = null;
		
						if (downloading) {
							// 250 of 1000 tiles gives 25.0, shown as "25%" after the int cast.
							percentageDone = ((double) numOfTilesDownloaded * 100)
									/ totalNumOfTiles;
		
							status = (int) percentageDone + "% (" + getString(R.string.complete) + ") - "
									+ numOfTilesDownloaded + " " + getString(R.string.ofStr) + " "
									+ totalNumOfTiles + " " + getString(R.string.tiles);
						} else if (numOfTilesDownloaded == 0) {
							status = numOfTilesDownloaded + " " + getString(R.string.ofStr) + " "
									+ totalNumOfTiles + " - ";
						} else if (numOfTilesDownloaded < totalNumOfTiles) {
							status = numOfTilesDownloaded + " " + getString(R.string.ofStr) + " "
									+ totalNumOfTiles + " " + getString(R.string.tiles) + " - "
									+ getString(R.string.partial_tiles);
						} else {
							status = numOfTilesDownloaded + " " + getString(R.string.ofStr) + " "
									+ totalNumOfTiles + " " + getString(R.string.tiles) + " - "
									+ getString(R.string.complete_tiles);
						}
		
						mapPackDetails.percentageDone = percentageDone;
						mapPackDetails.status = status;
		
						// Only a full load appends rows. A single update has already edited its
						// row in place.
						if (packIdToUpdate == -1) {
							rowsFields.add(mapPackDetails);
							// Each row is a new object, so indexOf returns the last position.
							packId2RowIdx.put(packId, rowsFields.indexOf(mapPackDetails));
						}
					} finally {
						if (mapPackDetailsCursor != null) {
							mapPackDetailsCursor.close();
						}
					}
				}
	
				// The adapter wraps rowsFields itself rather than a copy.
				adapter = new ArrayAdapter<ItemFieldCollection>(this,
						R.layout.map_cache_list_item, rowsFields) {
					public View getView(int position, View convertView, ViewGroup parent) {
						Debug.debugWrite("getView position=" + position);
						final ItemFieldCollection item = getItem(position);
	
						View itemView = convertView;
						if (itemView == null) {
							// Recycled rows are reused, so every field below is set in both
							// branches to avoid stale values.
							itemView = (LinearLayout) LayoutInflater.from(ToolMapCache.this).inflate(R.layout.map_cache_list_item, null);
						}
	
						TextView rowText = (TextView) itemView.findViewById(R.id.cache_tile_name);
						rowText.setText(item.name);
	
						rowText = (TextView) itemView.findViewById(R.id.cache_tile_summary);
	
						rowText.setText(item.status);
	
						ImageView rowImage = (ImageView) itemView.findViewById(R.id.cache_status_image);
						rowImage.setImageResource(item.statusImageId);
	
						// Download state is checked live here rather than taken from the stored
						// row data.
						if (mapPackMgr.downloadingPack(item.packId)) {
							TextView size = (TextView) itemView.findViewById(R.id.cache_tile_size);
	
							size.setVisibility(View.GONE);
							View progress = itemView.findViewById(R.id.progressbar_cache_item);
	
							progress.setVisibility(View.VISIBLE);
	
							progress = itemView.findViewById(R.id.progressbar_cache_item_color1);
	
							// Two zero-width views split the row by weight: 25% gives weights 25
							// and 75. 33.7% truncates to 33 and 66.
							progress.setLayoutParams(new LinearLayout.LayoutParams(0,
									LinearLayout.LayoutParams.MATCH_PARENT, (int) item.percentageDone));
	
							progress = itemView.findViewById(R.id.progressbar_cache_item_color2);
	
							progress.setLayoutParams(new LinearLayout.LayoutParams(0,
									LinearLayout.LayoutParams.MATCH_PARENT,
									(int) (100 - item.percentageDone)));
						} else {
							TextView size = (TextView) itemView.findViewById(R.id.cache_tile_size);
	
							size.setVisibility(View.VISIBLE);
							View progress = itemView.findViewById(R.id.progressbar_cache_item);
	
							progress.setVisibility(View.GONE);
	
							size.setText(Formatter.formatShortFileSize(ToolMapCache.this, (long) item.size));
						}
	
						// The hint shows only for packs with no tiles that are not downloading,
						// since cache_none is set only then.
						if (item.statusImageId == R.drawable.cache_none) {
							// Display the tooltip
							((TextView) itemView.findViewById(R.id.cache_tile_summary2))
									.setVisibility(View.VISIBLE);
						} else {
							// Hide the tooltip
							((TextView) itemView.findViewById(R.id.cache_tile_summary2))
									.setVisibility(View.GONE);
						}
	
						itemView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int mapTilesDownloaded = 0;
								int mapTilesCount = 0;
	
								// Find out if map tiles number
								Cursor c = mapPackMgr.getPackDetailsCursor(item.packId);
								// Tile counts are read fresh at click time, not from the row data.
								if (c.moveToFirst()) {
									mapTilesDownloaded = c.getInt(0);
									mapTilesCount = c.getInt(1);
								}
								c.close();
	
								Intent i;
								// Opens the edit summary while the pack is being created or
								// downloading and not being cancelled, or while it is incomplete.
								// Otherwise opens the complete summary.
								if ((!mapPackMgr.isBeingCanceled(item.packId) && (mapPackMgr
										.isBeingCreated(item.packId) || mapPackMgr
										.downloadingPack(item.packId)))
										|| (mapTilesDownloaded < mapTilesCount)) {
									// Need to edit the map pack
									i = new Intent(ToolMapCache.this,
											ToolMapCacheEditSummary.class);
								} else {
									i = new Intent(ToolMapCache.this,
											ToolMapCacheCompleteSummary.class);
								}
								i.putExtra(ToolMapCacheCommon.EXTRA_PACK_ID, item.packId);
								i.putExtra(ToolMapCacheCommon.EXTRA_PACK_NAME, item.name);
								startActivityForResult(i, EDIT_MAP_CACHE);
							}
						});
	
						return itemView;
					}
				};
			}
		} finally {
			if (mapPackCursor !=null) {
				mapPackCursor.close();
			}
		}

		return adapter;
	}

	/*
	 * Setup the map cache list from a given adapter
	 */
	private void setupMapPacksListView(ListAdapter adapter) {
		// Set the adapter on the list view
		mapCacheListView.setAdapter(adapter);

		// Setup an on item click listener
		mapCacheListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Clicks are handled by the listener each row view sets in getView.
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
			}
		});

		// List view scroll state listener
		mapCacheListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// setSelection restores this position whenever the list gets a new adapter.
				savedPosition = firstVisibleItem;
			}
		});

		/*
		 * Scroll to the last scroll position Default is on the top of the list
		 */
		mapCacheListView.setSelection(savedPosition);
	}

	/*
	 * Setup the automatic tiles view 
	 */
	private void setupAutomaticTilesView() {

		LinearLayout autoTilesView = (LinearLayout) findViewById(R.id.automatic_tiles_layout);

		// Show the automatic cache editing screen when it's clicked
		autoTilesView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ToolMapCache.this,
						ToolMapCacheAutomaticTilesSummary.class);
				// Passed as stored. It is -1 when the preference is absent.
				i.putExtra(ToolMapCacheCommon.EXTRA_PACK_ID, automatic_cache_set_id);
				startActivityForResult(i, CACHE_SUMMARY);
			}
		});
	}

	/*
	 * Setup broadcast receivers used to notify when a map pack is updated or
	 * added
	 */
	private void setupBroadcastReceivers() {

		/*
		 * Broadcast receiver used to notify that a map pack has been updated
		 */
		if (mapPackUpdatedBCReceiver == null) {
			// Receivers are created once and reused across start and stop cycles.
			mapPackUpdatedBCReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					// The extra is read as a long and narrowed to int. A missing id means a full
					// reload. The automatic set only refreshes its size text.
					int updatedPackId = (int) intent.getExtras().getLong("extra_pack_id",
							-1);
					if (updatedPackId == -1) {
						updateMapPackList(-1);
					} else {
						if (updatedPackId == automatic_cache_set_id) {
							updateAutoCacheView();
						} else {
							updateMapPackList(updatedPackId);
						}
					}
				}
			};
		}

		registerReceiver(mapPackUpdatedBCReceiver, new IntentFilter(
				"com.welvavex.outdoors.cabelas.hunt.MAPPACK_UPDATED"));

		if (mapPackAddedBCReceiver == null) {
			mapPackAddedBCReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent arg1) {
					// Additions and deletions shift rows and indices, so they always trigger a
					// full reload.
					updateMapPackList(-1);
				}
			};
		}
		registerReceiver(mapPackAddedBCReceiver, new IntentFilter(
				"com.welvavex.outdoors.cabelas.hunt.MAPPACK_ADDED"));

		if (mapPackDeletedBCReceiver == null) {
			mapPackDeletedBCReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent arg1) {
					updateMapPackList(-1);

				}
			};
		}
		registerReceiver(mapPackDeletedBCReceiver, new IntentFilter(
				"com.welvavex.outdoors.cabelas.hunt.MAPPACK_DELETED"));
	}

	/*
	 * Update the map pack list on the background
	 */
	private void updateMapPackList(final int packIdToUpdate) {
		// Each call starts its own thread. The lock in getAdapter keeps rebuilds apart, but UI
		// updates land in the order the threads finish.
		new Thread() {
			public void run() {
				final ArrayAdapter<ItemFieldCollection> adapter = getAdapter(packIdToUpdate);
				final double[] memBarInfo = getMemoryBarInfo();
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (adapter != null) {
							setupMapPacksListView(adapter);
						}
						
						updateMemoryBar(memBarInfo[0], memBarInfo[1], memBarInfo[2]);
					}
				});
			}
		}.start();
	}

	/*
	 * Update the size text for the automatic tiles
	 */
	private void updateAutoCacheView() {
		new Thread() {
			public void run() {
				final String autoCacheSizeStr = getAutomaticCacheSizeStr();
				final double[] memBarInfo = getMemoryBarInfo();
				
				runOnUiThread(new Runnable() {
					public void run() {
						if (autoCacheSizeStr != null) {
							((TextView) findViewById(R.id.automatic_cache_size))
									.setText(autoCacheSizeStr);
						}
						
						updateMemoryBar(memBarInfo[0], memBarInfo[1], memBarInfo[2]);
					}
				});
			}
		}.start();
	}

	/*
	 * Tear down broadcast receivers
	 */
	private void tearDownBroadcastReceivers() {
		if (mapPackUpdatedBCReceiver != null) {
			unregisterReceiver(mapPackUpdatedBCReceiver);
		}
		if (mapPackAddedBCReceiver != null) {
			unregisterReceiver(mapPackAddedBCReceiver);
		}
		if (mapPackDeletedBCReceiver != null) {
			unregisterReceiver(mapPackDeletedBCReceiver);
		}
	}

	@Override
	protected void updateViews() {
		/*
		 * Nothing to be done
		 */
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful edit result is consumed here. Everything else goes to the superclass.
		if (requestCode != EDIT_MAP_CACHE || resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private long getTotalFreeMemory() {
		File path;
		
		// Uses external storage when it is mounted, otherwise the data directory.
		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED))
			path = Environment.getExternalStorageDirectory();
		else
			path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		// Long product: 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, above the int
		// range.
		return availableBlocks * blockSize;
	}

	private void updateMemoryBar(double autoTilesPercent, double manualTilesPercent, double freePercent){
		
		View color1 = findViewById(R.drawable.multicolor_graph_color1);
		View color2 = findViewById(R.drawable.multicolor_graph_color2);
		View color3 = findViewById(R.drawable.multicolor_graph_color3);
		
		// Weights are percentages truncated to int, so a share under 1% gets weight 0 and its
		// segment disappears. Segments are ordered manual, automatic, free, while the arguments
		// are ordered automatic, manual, free.
		color1.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, (int) manualTilesPercent));
		
		color2.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, (int) autoTilesPercent));
		
		color3.setLayoutParams(new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.MATCH_PARENT, (int) freePercent));
		
		((TextView) findViewById(R.id.mem_used_auto_tiles)).setText(getString(R.string.automatic_tiles)+" "+Formatter.formatShortFileSize(this, automaticTilesSize));
		((TextView) findViewById(R.id.mem_used_map_tiles)).setText(getString(R.string.map_tiles)+" "+Formatter.formatShortFileSize(this, manualTilesSize));
		((TextView) findViewById(R.id.mem_total)).setText(getString(R.string.free_space)+" "+Formatter.formatShortFileSize(this, getTotalFreeMemory()));		
	}
	
	/*
	 * Compute the memory bar percentages (automatic tiles, map tiles, free space)
	 */
	private double[] getMemoryBarInfo() {
		
		// All zeros when there is no manager.
		double colorSizes[] = new double[3];
		
		if(mapPackMgr != null){
			// Also sets the field that updateMemoryBar prints as the map tiles label.
			manualTilesSize = mapPackMgr.getUsedSpaceForOtherTileSets();

			double memoryFreeSpace = getTotalFreeMemory();

			// automaticTilesSize is whatever the last getAutomaticCacheSizeStr call stored. For
			// example, 100 MB, 300 MB and 600 MB give 10, 30 and 60.
			double totalSizeOfAll = automaticTilesSize + manualTilesSize + memoryFreeSpace;

			colorSizes[0] = ((double)automaticTilesSize / totalSizeOfAll) * (double) 100;
			colorSizes[1] = ((double)manualTilesSize / totalSizeOfAll) * (double) 100;	
			colorSizes[2] = (memoryFreeSpace / totalSizeOfAll) * (double) 100;
		}

		return colorSizes;
	}
	
	/*
	 * Get the automatic tiles size as text
	 */
	private String getAutomaticCacheSizeStr() {
		
		String autoTilesSizeStr = null;
		
		if(mapPackMgr != null){

			// Sets the field used by getMemoryBarInfo and by the automatic tiles label.
			automaticTilesSize = mapPackMgr.getUsedSpace();

			// Format the automatic tiles size
			autoTilesSizeStr = Formatter.formatShortFileSize(this, automaticTilesSize);
		}

		return autoTilesSizeStr;
	}

	@Override
	public void button1Clicked(View sender) {
		// display the help page
		
		
		String toolName = getString(R.string.tool_map_cache);
		
		if (toolName != null)
		{
		// Spaces are removed so the localized name can fill the help URL pattern.
		toolName = toolName.replace(" ", "");
		}
		Intent intent = new Intent (this, ToolHelpActivity.class);
		if (toolName != null)
		{
			intent.putExtra("toolName", toolName);
		}
		startActivity(intent);
		 
	}

	@Override
	public void button2Clicked(View sender) {
		Intent i = new Intent(this, MapCacheRegionSelectActivity.class);
		// Null until the first full load has finished.
		i.putExtra("nextMapSetName", nextMapSetName);
		startActivity(i);		
	}
}
