/*
 * Shows a summary of one stored map pack and the toolbar actions for it, in either a
 * partly-downloaded mode or a download-in-progress mode. getExtras reads the pack id, name and
 * requested mode, and updateValues then rechecks the mode against the pack manager. It reads the
 * pack's per-type zoom specs and, only while a download runs, estimates the total size from tile
 * counts. setupViews and customUpdateView render the summary text from that state.
 * setupToolbarButtons and the button handlers let the user view, download or update, purge, pause
 * or delete the pack, and rename it through an edit dialog whose result returns through
 * onActivityResult.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditItem;
import com.welvavex.outdoors.backpacker.map.MapSetReviewActivity;

/**
 * Summary screen for a map cache, shown in one of two modes:
 * -The first screen is used when the map pack has been partially
 * downloaded.
 * -The second screen is used when the map pack download is in
 * progress; sizes shown are estimates and the download can be paused.
 */
public class ToolMapCacheEditSummary extends ToolMapCacheCommon {

	public static final int PARTIALLY_DOWNLOADED_SCREEN = 0;
	public static final int DOWNLOAD_IN_PROGRESS_SCREEN = 1;
	private int typeScreen;
	
	private long streetTileSize;
	private long aerialTileSize;
	private long hybridTileSize;
	private long topoTileSize;
	private long terrainTileSize;
	private long publicTileSize;
	
    @Override
    protected int utilViewLayout() {
        return R.layout.map_cache_edit_summary;
    }
    
    @Override
    protected void getExtras(Bundle extras) {
    	// A missing extra gives -1, which matches neither screen constant, so setupViews skips its
    	// mode-specific part unless updateScreenType assigns a mode.
    	typeScreen = extras.getInt(EXTRA_SCREEN_TYPE, -1);
    	mapSetName = extras.getString(EXTRA_PACK_NAME);
    	packId = extras.getInt(EXTRA_PACK_ID);
    }
    
    @Override
    protected void updateValues() {
    	
    	updateScreenType();
    	
    	Cursor specCursor = mpManager.getSpecsCursor(packId);
		int minZoomColumn = specCursor.getColumnIndex("min_zoom");
		int maxZoomColumn = specCursor.getColumnIndex("max_zoom");
		int typeColumn = specCursor.getColumnIndex("type");

		// Each spec row describes one map type. A later row of the same type overwrites the zoom
		// range of an earlier one.
		while( specCursor.moveToNext() ){
			// Only the first character of the type string picks the map type, and unknown
			// characters are ignored. Public ('p') gets only a show flag and no zoom range.
			switch (specCursor.getString(typeColumn).charAt(0)) {
				case 's':
					this.showStreets = true;
					this.streetsZoomMin = specCursor.getInt(minZoomColumn);
					this.streetsZoomMax = specCursor.getInt(maxZoomColumn);
					break;
				case 'a':
					this.showAerial = true;
					this.aerialZoomMin = specCursor.getInt(minZoomColumn);
					this.aerialZoomMax = specCursor.getInt(maxZoomColumn);
					break;
				case 'r':
					this.showTerrain = true;
		    		this.terrainZoomMin = specCursor.getInt(minZoomColumn);
		    		this.terrainZoomMax = specCursor.getInt(maxZoomColumn);
					break;
				case 'h':
					this.showHybrid = true;
		    		this.hybridZoomMin = specCursor.getInt(minZoomColumn);
		    		this.hybridZoomMax = specCursor.getInt(maxZoomColumn);
					break;
				case 'p':
					this.showPublic = true;
					break;
				case 't':
					this.showTopo = true;
		    		this.topoZoomMin = specCursor.getInt(minZoomColumn);
		    		this.topoZoomMax = specCursor.getInt(maxZoomColumn);
					break;
			}
		}
    	specCursor.close();
    	
    	// Sizes are estimated only while the pack is being built or downloaded. In the other mode
    	// currentSize is left untouched here.
    	if( typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN ){
    		// Each estimate is built from that type's tile count for this pack. The six results
    		// are summed into currentSize below.
    		this.streetTileSize = mpManager.getPackSizeEstimate(mpManager.getTileCountByType(this.packId, 's'),new char[]{}); 
    		this.aerialTileSize = mpManager.getPackSizeEstimate(mpManager.getTileCountByType(this.packId, 'a'),new char[]{});
    		this.hybridTileSize = mpManager.getPackSizeEstimate(mpManager.getTileCountByType(this.packId, 'h'),new char[]{});
    		this.topoTileSize   = mpManager.getPackSizeEstimate(mpManager.getTileCountByType(this.packId, 't'),new char[]{});
    		this.terrainTileSize= mpManager.getPackSizeEstimate(mpManager.getTileCountByType(this.packId, 'r'),new char[]{});
    		this.publicTileSize = mpManager.getPackSizeEstimate(mpManager.getTileCountByType(this.packId, 'p'),new char[]{});
    		
    		this.currentSize =  this.streetTileSize
    							+ this.aerialTileSize
    							+ this.hybridTileSize
    							+ this.topoTileSize
    							+ this.terrainTileSize
    							+ this.publicTileSize;
    	}
    }

    
    /**
     * A pack that is being canceled never counts as in progress. If neither branch applies, for
     * example 120 of 120 tiles and no download running, typeScreen keeps its previous value.
     */
    private void updateScreenType(){
    	// if a pack is being downloaded or created, displayed sizes are estimates
    	if ((!mpManager.isBeingCanceled(packId))
                && (mpManager.isBeingCreated(packId) || mpManager.downloadingPack(packId)))
    		typeScreen = DOWNLOAD_IN_PROGRESS_SCREEN;
    	else if( mapTilesDownloaded < mapTilesCount )
    		typeScreen = PARTIALLY_DOWNLOADED_SCREEN;
    }
    
    private String getSummaryText(){
    	String summary = this.getCommonSummaryText();
    	// For example, 40 of 100 tiles gives "Map Tiles: 40/100".
    	summary += "Map Tiles: " + mapTilesDownloaded + "/" + mapTilesCount
    		+ "\n";
    	
    	// An in-progress pack is tagged "(Estimated)". Otherwise the size is tagged "(Partial)"
    	// while tiles are missing, and nothing follows the two spaces once all tiles are present.
    	if( typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN )
    		summary += "Total Size: " + getDisplaySizeForBytes(currentSize)
    			+ " (Estimated)";
    	else
    		summary += "Total Size: "
    			+ getDisplaySizeForBytes(currentSize)
    			+ "  " 
    			+ (mapTilesDownloaded < mapTilesCount ? "(Partial)" : "");
    	
    	return summary;
    }
    
    @Override
    protected void setupViews() {
        nameTxt = (EditText) findViewById(R.id.nameTxt);
        TextView nameLbl = (TextView) findViewById(R.id.nameLbl);
        TextView summaryTxt = (TextView) findViewById(R.id.summaryTxt);
        
        switch( typeScreen ){
	        case PARTIALLY_DOWNLOADED_SCREEN:
	        	// The pack name is copied in only when the field is empty, so existing text is
	        	// kept.
	        	if (nameTxt.length() == 0) {
		            nameTxt.setText(mapSetName);
		        }
		
		        nameTxt.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View arg0) {
		                Intent intent;
		                intent = new Intent(ToolMapCacheEditSummary.this, DialogEditItem.class);
		
		                intent.putExtra("itemLabel", getString(R.string.name));
		                intent.putExtra("itemValue", mapSetName);
		                intent.putExtra("itemInputType", InputType.TYPE_CLASS_TEXT);
		
		                // Request code 55 is the one onActivityResult matches to apply the new
		                // name.
		                startActivityForResult(intent, 55);
		            }
		        });
		        break;
	        case DOWNLOAD_IN_PROGRESS_SCREEN:
	        	break;
        }

        // The name row is hidden whenever the field is empty. This includes the in-progress mode,
        // where the pack name is never copied into the field.
        if (nameTxt.getText().length() == 0) {
            nameTxt.setVisibility(View.GONE);
            nameLbl.setVisibility(View.GONE);
        } else {
            nameTxt.setVisibility(View.VISIBLE);
            nameLbl.setVisibility(View.VISIBLE);
        }

        summaryTxt.setText(getSummaryText());
    }

	@Override
	protected void customUpdateView() {
		TextView summaryTxt = (TextView) findViewById(R.id.summaryTxt);
		
        summaryTxt.setText(getSummaryText());
	}
	
	@Override
	protected void setupToolbarButtons(){
		boolean displayMapEnabled = true;
		boolean updateDownloadEnabled = true;
		// All three actions start enabled and are turned off together while the pack is being
		// created or downloaded.
		boolean purgeEnabled = true;
		
		// don't enable any edit options when the map pack is being created or downloaded
		boolean disableEditOptions = mpManager.isBeingCreated(this.packId)
									 || mpManager.downloadingPack(this.packId);
		if( disableEditOptions ){
			displayMapEnabled = false;
			updateDownloadEnabled = false;
			purgeEnabled = false;
		}
		if (displayMapEnabled) {
	        button1.setBackgroundDrawable(getResources()
	                .getDrawable(R.drawable.button_view));
	        button1.setVisibility(View.VISIBLE);
	    }
		if (updateDownloadEnabled) {
			// The same button shows a download icon while tiles are missing and an update icon
			// once the pack is complete, matching the two branches in button2Clicked.
			if( mapTilesDownloaded < mapTilesCount  )
				button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_download));
			else
				button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_update));
	        button2.setVisibility(View.VISIBLE);
		}
		// Purge is offered only when at least one tile is stored.
		if( (mapTilesDownloaded != 0) ){
			if (purgeEnabled) {
		        button3.setBackgroundDrawable(getResources()
		                .getDrawable(R.drawable.button_purge));
		        button3.setVisibility(View.VISIBLE);
		    }
		}
		
		int resourceId;
		// Button4 becomes pause when the in-progress mode is shown and the pack is busy. It is
		// hidden (the -1 marker) when the pack is busy but the screen is not in progress, as
		// happens while a cancel is pending. Otherwise it becomes delete.
		if( (typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN) && disableEditOptions )
			resourceId = R.drawable.button_pause;
		else if (disableEditOptions) {
            resourceId = -1;
        } else
			resourceId = R.drawable.button_delete;
		if( resourceId != -1 ){
			button4.setBackgroundDrawable(getResources().getDrawable(resourceId));
        	button4.setVisibility(View.VISIBLE);
		}

	}
	
	@Override
	public void button1Clicked(View button) {
		Intent i = new Intent(ToolMapCacheEditSummary.this, MapSetReviewActivity.class);
		// packId is widened to long, so the extra is stored as a long value.
		i.putExtra(MapSetReviewActivity.PACK_ID, (long) packId);
		startActivity(i);
	}

	@Override
	public void button2Clicked(View button) {
        // When tiles are missing, the remaining tiles are fetched on a new thread. The flag passed
        // as the third argument is true when there was no previous name or the trimmed field text
        // differs from it.
        if( mapTilesDownloaded < mapTilesCount ){
        	// download the remaining tiles in the background
			new Thread(){
				@Override
				public void run(){
					String newMapPackName = nameTxt.getText().toString().trim();
					
					mpManager.getMapPack(packId, newMapPackName, (mapSetName == null) || !mapSetName.equals(newMapPackName), false);
				}
			}
			.start();
			// The screen closes at once without waiting for the background fetch.
			finish();
        } else if (mpManager.isMapPackCreationInProgress()) {
        	Toast.makeText(this, R.string.map_pack_saving_in_progress_msg, Toast.LENGTH_SHORT).show();
        } else if (mpManager.isMapPackDownloadInProgress()) {
        	Toast.makeText(this, R.string.map_pack_download_in_progress_msg, Toast.LENGTH_SHORT).show();
        } else
        	showAlertDialog(51, R.string.update, R.string.update_map_set_msg, R.string.yes, R.string.no);
	}
	
	@Override
	public void button3Clicked(View button) {
        if (mpManager.isMapPackCreationInProgress()) {
        	Toast.makeText(this, R.string.map_pack_saving_in_progress_msg, Toast.LENGTH_SHORT).show();
        } else if (mpManager.isMapPackDownloadInProgress()) {
        	Toast.makeText(this, R.string.map_pack_download_in_progress_msg, Toast.LENGTH_SHORT).show();
        } else {
        	showAlertDialog(49, R.string.purge, R.string.purge_map_set_msg, R.string.yes, R.string.no);
        }
	}
	
	@Override
	public void button4Clicked(View button) {
		// A running build or download is canceled only when the in-progress mode is shown. In
		// every other case the delete confirmation is shown.
		if ( (mpManager.isBeingCreated(packId) || mpManager.downloadingPack(packId) ) && (typeScreen == DOWNLOAD_IN_PROGRESS_SCREEN) )
        {
				mpManager.cancelDownload(packId);
				// The mode is switched to partly downloaded before the refresh, so the screen no
				// longer presents the pack as in progress.
				typeScreen = PARTIALLY_DOWNLOADED_SCREEN;
				updateValues(true);
        } else {
			showAlertDialog(50, R.string.delete, R.string.delete_map_set_msg, R.string.yes, R.string.no);
        }
	}
	@Override
    protected void purgeAction() {
        mpManager.deleteTileFilesFromPack(packId, true);
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        // Only result code 2 from the name dialog is acted on, taking the new name from
        // "itemValue". Every other request code is passed to the superclass.
        switch (requestCode) {
            case 55:
                switch (resultCode) {
                    case 2:
                        updateName(data.getExtras().getString("itemValue"));
                        break;
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
