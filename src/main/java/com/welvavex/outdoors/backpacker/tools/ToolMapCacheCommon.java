/*
 * Shared base for the map cache screens. onCreate reads the intent extras through getExtras, then
 * starts a load on a worker thread: updateTilesCount fills mapTilesDownloaded, mapTilesCount and
 * currentSize, the subclass updateValues() reads its own values, and setupToolbarButtons and
 * setupViews then run on the UI thread. While the activity is started, a broadcast receiver
 * repeats the load without a progress dialog whenever the broadcast names this packId.
 * Confirmation results 49, 50 and 51 purge, delete or refresh the pack on background threads;
 * purge and delete finish the activity once the work ends, and refresh finishes it without waiting
 * for the re-download it starts.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.UtilBarMultiButtonActivity;
import com.welvavex.mobile.android.map.MapPackManager;

/**
 * Base activity class that contains common functionality for the Map cache tool
 */
public abstract class ToolMapCacheCommon extends UtilBarMultiButtonActivity {

    /**
     * 1024 * 1024 bytes. Subclasses multiply a whole megabyte count by it before storing the cache
     * size setting; for example, 256 MB becomes 268435456 bytes.
     */
    protected static final long MB_IN_BYTES = 1048576;
    protected static final long TEN_MB_IN_BYTES = 10485760;
    protected static final long KB_IN_BYTES = 1024;

    // Extras keys
    public static final String EXTRA_PACK_ID = "packId";
    public static final String EXTRA_PACK_NAME = "name";
    public static final String EXTRA_SCREEN_TYPE = "typeScreen";
   

    /**
     * Set by the subclass getExtras before any load. It is compared with the pack id in update
     * broadcasts and passed to every MapPackManager call.
     */
    protected int packId;

	protected int streetsZoomMin;
	protected int streetsZoomMax;
	protected int aerialZoomMin;
	protected int aerialZoomMax;
	protected int hybridZoomMin;
	protected int hybridZoomMax;
	protected int topoZoomMin;
	protected int topoZoomMax;
	protected int terrainZoomMin;
	protected int terrainZoomMax;

	protected boolean showStreets;
	protected boolean showAerial;
	protected boolean showHybrid;
	protected boolean showTopo;
	protected boolean showTerrain;
	protected boolean showPublic;

	protected String mapSetName;
	protected long mapTilesCount;
	/**
	 * Read from cursor column 0. A subclass can use a nonzero value to decide whether to show the
	 * purge button.
	 */
	protected int mapTilesDownloaded;
    /**
     * Size in bytes. It is first set from cursor column 2, and a subclass's updateValues() may
     * overwrite it afterwards, because that call runs second on the worker thread.
     */
    protected long currentSize;
	protected EditText nameTxt;
	protected ProgressDialog progressDialog;
	/**
	 * Fetched again from the application on each load. When it is null, the load is skipped
	 * entirely and no views are set up.
	 */
	protected MapPackManager mpManager;

	private BroadcastReceiver mapPackUpdatedBCReceiver;
		
    @Override
	protected String getViewTitle(){
		return getString(R.string.map_cache);
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState){
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Bundle extras = getIntent().getExtras();
		// With no extras there is no pack to show. The superclass create still runs before finish
		// so the activity is fully created when it closes.
		if (extras == null) {
			super.onCreate(savedInstanceState);
			finish();
		} else{
			//actual loading 
			progressDialog = new ProgressDialog(this,R.style.DefaultProgressDialogTheme);
	        // Cancelling the loading dialog closes the screen instead of leaving it half filled.
	        progressDialog.setCancelable(true);
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
	        progressDialog.setMessage(getString(R.string.loading));
	        
			// Extras are read first, so packId is set before updateValues(true) starts the first
			// load.
			getExtras(extras);
			super.onCreate(savedInstanceState);
	        updateValues(true);
		}
    }
    
    /**
	 * Handle the extras to the calling activity
	 * @param extras the extras
	 */
	protected abstract void getExtras(Bundle extras);

    @Override
    protected void onDestroy(){
    	if(progressDialog != null && progressDialog.isShowing()){
    		progressDialog.dismiss();
    	}
    	super.onDestroy();
    }
    
    @Override
	protected void onStart(){
		super.onStart();
		// add the receiver for MapPack updates
		if(mapPackUpdatedBCReceiver == null){
			mapPackUpdatedBCReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent){
					// The pack id arrives as a long extra and is narrowed to int. A missing extra
					// gives -1, which matches only a packId of -1.
					int updatedPackId = (int) intent.getExtras().getLong("extra_pack_id", -1);
					if(updatedPackId == packId ){
				    	// Passing false refreshes without the dialog and without first clearing
				    	// the counters, so the old values stay until new ones are read.
				    	updateValues(false);
					}
				}
			};
		}
		registerReceiver(mapPackUpdatedBCReceiver, new IntentFilter("com.welvavex.outdoors.cabelas.hunt.MAPPACK_UPDATED"));		
	}
    
    @Override
	protected void onStop(){		
		if(mapPackUpdatedBCReceiver != null){
			unregisterReceiver(mapPackUpdatedBCReceiver);
		}
		super.onStop();
	}

	/**
	 * Reads and stores map pack values
	 */
	protected abstract void updateValues();
    
    /**
	 * Reads and stores map pack values on a background thread, then refreshes
	 * the toolbar and views
	 */
	protected void updateValues(final boolean showProgressDialog){
		mpManager = ((OutdoorsApplication)getApplication()).getMapPackManager();
		if(mpManager != null){
			if(showProgressDialog) {
				progressDialog.show();
			}
			// The cursor query and the subclass reads run off the UI thread. Views are touched
			// only inside the runOnUiThread block.
			new Thread(){
				public void run(){
					//update the tiles count
					updateTilesCount(showProgressDialog);
					// This runs after updateTilesCount so the subclass sees the cursor values and
					// can override them.
					updateValues();
					runOnUiThread(new Runnable(){
                        public void run(){
                        	if(mpManager != null){
                        		setupToolbarButtons();
                    			setupViews();
                        	}
                        	// Only the first load shows the dialog, so only that load dismisses
                        	// it.
                        	if(showProgressDialog && progressDialog.isShowing()){
            					progressDialog.dismiss();
            				}
                        }
                    });
					
				}
			}.start();					
		}
	}

	/** Sets up our custom toolbar buttons. */
    protected void setupToolbarButtons(){
		button1.setVisibility(View.VISIBLE);
		button1.setBackgroundResource(R.drawable.button_help); 
	}
    
    /**
	 * Sets up the UI elements.
	 */
	protected abstract void setupViews();

    
    /**
	 * Update the number of downloaded and not downloaded tiles
	 * @param clearCurrentValues if the curent values have to be reset.
	 */
	protected void updateTilesCount(boolean clearCurrentValues) {
		// Only the first load clears the counters. If the cursor then has no row, they stay at
		// zero; on a refresh with no row, the previous values are kept.
		if (clearCurrentValues) {
			mapTilesDownloaded = 0;
			mapTilesCount = 0;
			currentSize = 0;
		}
		Cursor c = mpManager.getPackDetailsCursor(packId);
		// Only the first row is read: column 0 is the downloaded count, column 1 the total tile
		// count and column 2 the size in bytes.
		if (c.moveToFirst()) {
			mapTilesDownloaded = c.getInt(0);
			mapTilesCount = c.getInt(1);
			currentSize = c.getLong(2);
		}
		c.close();
	}
	
	protected boolean updateName(String newMapSetName){
		// A null or unchanged name is ignored. A changed name needs nameTxt to be set, and it
		// refreshes the views before it is saved to the pack.
		if(newMapSetName != null && !newMapSetName.equals(mapSetName)){
			mapSetName = newMapSetName;
			nameTxt.setText(mapSetName);
			updateViews();
			if (mpManager != null) {
				mpManager.updateMapPack(packId, mapSetName);
			}
		}
		return true;
	}
	
	@Override
	protected void updateViews(){
		super.updateViews();
		customUpdateView();
	}

	/**
	 * Method used to update a view based on custom condition
	 */
	protected void customUpdateView(){
		
	}
	
	/**
	 * Purges the tiles handled by this screen
	 */
	protected abstract void purgeAction();

    /**
     * Method to obtain a display-friendly String for a size passed in bytes.
     * @param sizeInBytes - size in bytes
     * @return the formatted size
     */
    protected String getDisplaySizeForBytes(double sizeInBytes){
    	// Any fraction of a byte is dropped by the cast. The platform formatter then turns bytes
    	// into a short human-readable size.
    	return Formatter.formatShortFileSize(this, (long)sizeInBytes);
    }

	/**
	 * Return a String containing the name and the zoom ranges of the shown map types
	 * @return summaryText
	 */
	protected String getCommonSummaryText() {
		// Only map types whose show flag is true add a line, each as a tab, the type label and the
		// min and max zoom separated by " - ".
		return getString(R.string.name) + ": " + mapSetName + "\n"
				+ getString(R.string.min_max_zoom) + ":\n"
				+ (showStreets ? ("\t" + getString(R.string.map_type_street) + ": " + streetsZoomMin + " - " + streetsZoomMax + "\n") : "")
				+ (showAerial ? ("\t" + getString(R.string.map_type_aerial) + ": " + aerialZoomMin + " - " + aerialZoomMax + "\n"): "")
				+ (showHybrid ? ("\t" + getString(R.string.map_type_hybrid) + ": " + hybridZoomMin + " - " + hybridZoomMax + "\n") : "")
				+ (showTopo ? ("\t" + getString(R.string.map_type_topo) + ": " + topoZoomMin + " - " + topoZoomMax + "\n") : "") 
				+ (showTerrain ? ("\t" + getString(R.string.map_type_terrain) + ": " + terrainZoomMin+ " - " + terrainZoomMax + "\n") : "");
	}
	

    @Override
	public void button1Clicked(View sender){
    	// Spaces are removed from the localized tool name to form the key passed to the help
    	// screen.
    	String toolName = getString(R.string.tool_map_cache).replace(" ", "");
		Intent intent = new Intent(this, ToolHelpActivity.class);
		if(toolName != null){
			intent.putExtra("toolName", toolName);			
		}
		startActivity(intent);	 						
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch(requestCode){
			// Code 49 is the purge confirmation. The finally block dismisses the dialog and
			// finishes the activity even if purgeAction throws.
			case 49:
				if(resultCode == 2){
					final ProgressDialog progressDialog = new ProgressDialog(this,R.style.DefaultProgressDialogTheme);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					progressDialog.setMessage(getString(R.string.progress_purge));
					progressDialog.show();
					new Thread(){
						@Override
						public void run(){
							try{
								purgeAction();
							}finally{
								runOnUiThread(new Runnable(){
									public void run(){
										progressDialog.dismiss();
										finish();
									}
								});
							}
						}
					}.start();											
				}
				break;
			// Code 50 is the delete confirmation, which removes the whole pack.
			case 50:
				if(resultCode == 2){
					final ProgressDialog progressDialog = new ProgressDialog(this,R.style.DefaultProgressDialogTheme);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					progressDialog.setMessage(getString(R.string.progress_delete));
					progressDialog.show();
					new Thread(){
						@Override
						public void run(){
							try {
								mpManager.deleteMapPack(packId);
							}finally{
								
								runOnUiThread(new Runnable(){
									public void run(){
										if(progressDialog.isShowing()){
											progressDialog.dismiss();
										}
										finish();
									}
								});
							}							
						}
					}.start();
				}
				break;
			// Code 51 is the update confirmation. Tile files are deleted first, and then a
			// separate thread calls getMapPack with the current name.
			case 51:
				if(resultCode == 2){
					final ProgressDialog progressDialog = new ProgressDialog(this,R.style.DefaultProgressDialogTheme);
					progressDialog.setCancelable(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					progressDialog.setMessage(getString(R.string.progress_purge_old));
					progressDialog.show();
					new Thread(){
						@Override
						public void run(){
							try{
								mpManager.deleteTileFilesFromPack(packId, true);
							}finally{
								runOnUiThread(new Runnable(){
									public void run(){
										progressDialog.dismiss();										
									}
								});
							}
							new Thread(){
								public void run(){
									String editedText = "";
									// Screens without a name field leave nameTxt null, so an empty
									// name is passed instead.
									if (nameTxt != null) editedText = nameTxt.getText().toString().trim();
									// The third argument is true when the edited name differs from
									// mapSetName or mapSetName is null.
									mpManager.getMapPack(packId, editedText, 
											mapSetName == null || !mapSetName.equals(editedText), true);
								}
							}.start();
							// finish is posted without waiting for the getMapPack thread, so that
							// thread may still be running after the screen closes.
							runOnUiThread(new Runnable(){
								public void run(){
									finish();
								}
							});
						}
					}.start();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}
}
