package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.map.WelvavexTilePackProvider;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.util.MathUtil;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditItem;

import java.util.Hashtable;

/**
 * Activity that displays the tiles summary for automatic map tiles.
 */
public class ToolMapCacheAutomaticTilesSummary extends ToolMapCacheCommon {

    private TextView cacheMaxET;
	private String displayedMapCacheValue;
	private long aerialTileSize;
	private long hybridTileSize;
	private long topoTileSize;
	private long terrainTileSize;
	private long publicTileSize;
	private long streetTileSize;
    
    @Override
    protected int utilViewLayout(){
        return R.layout.map_cache_automatic_tiles_summary;
    }
    
    @Override
    protected void getExtras(Bundle extras){
    	packId = extras.getInt(ToolMapCacheCommon.EXTRA_PACK_ID);
    }
    
    @Override
    protected void updateValues(){
    	// Keys are tile type characters. A type missing from the table keeps whatever value its
    	// field already holds, which is zero on the first load.
    	Hashtable<Character, Long> automaticSizesTable = mpManager.getSizesOfAllAutomaticTiles(packId);
    	// keys are the tile type characters: streets, aerial, hybrid, topo, terrain, public
    	if (automaticSizesTable.containsKey('s')){
    		streetTileSize = automaticSizesTable.get('s');
    	}
    	if (automaticSizesTable.containsKey('a')){
    		aerialTileSize = automaticSizesTable.get('a');
    	}
    	if (automaticSizesTable.containsKey('h')){
    		hybridTileSize = automaticSizesTable.get('h');
    	}
    	if (automaticSizesTable.containsKey('t')){
    		topoTileSize = automaticSizesTable.get('t');
    	}
    	if (automaticSizesTable.containsKey('r')){
    		terrainTileSize = automaticSizesTable.get('r');
    	}
    	if (automaticSizesTable.containsKey('p')){
    		publicTileSize = automaticSizesTable.get('p');
    	}
    	// This replaces the currentSize that updateTilesCount read from the pack cursor, because
    	// the base class always runs updateTilesCount before updateValues.
    	currentSize = streetTileSize + aerialTileSize + hybridTileSize + topoTileSize + terrainTileSize + publicTileSize;
    	// Integer division, so the field shows whole MB rounded down. For example, 52428800 bytes
    	// / 1048576 gives "50", and 53000000 bytes also gives "50".
    	this.displayedMapCacheValue = ConfigurationManager.Maps.mapCacheSize.get() / MB_IN_BYTES + "";
    }
    
    @Override
    protected void setupViews(){
    	cacheMaxET = (TextView) findViewById(R.id.automatic_cachedTilesCntEt);
    	cacheMaxET.setText(this.displayedMapCacheValue);

    	long mapCacheSize = ConfigurationManager.Maps.mapCacheSize.get();
    	String cacheSizeStr = getDisplaySizeForBytes(mapCacheSize);
    	String currentSizeString = getDisplaySizeForBytes(currentSize);

    	((TextView) findViewById(R.id.automatic_tileCountTv)).setText(getString(R.string.tile_size) + ": " + currentSizeString + " " + getString(R.string.ofStr) + " " + cacheSizeStr);
    	
    	((TextView) findViewById(R.id.automatic_streetsKbTv)).setText(getDisplaySizeForBytes(streetTileSize));
    	((TextView) findViewById(R.id.automatic_aerialKbTv)).setText(getDisplaySizeForBytes(aerialTileSize));
    	((TextView) findViewById(R.id.automatic_hybridKbTv)).setText(getDisplaySizeForBytes(hybridTileSize));
    	((TextView) findViewById(R.id.automatic_topoKbTv)).setText(getDisplaySizeForBytes(topoTileSize));
    	((TextView) findViewById(R.id.automatic_terrainKbTv)).setText(getDisplaySizeForBytes(terrainTileSize));
    	((TextView) findViewById(R.id.automatic_publicKbTv)).setText(getDisplaySizeForBytes(publicTileSize));
    	
    	((TextView) findViewById(R.id.automatic_totalSizeTv)).setText(getString(R.string.total_size) +": "+ currentSizeString);
    	

        cacheMaxET.setText(this.displayedMapCacheValue);

        // Tapping the row opens the edit dialog under request code 55. onActivityResult below
        // reads the edited value back from the "itemValue" extra.
        findViewById(R.id.automatic_tableLayout2).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ToolMapCacheAutomaticTilesSummary.this, DialogEditItem.class);
                intent.putExtra("itemLabel", getString(R.string.cached_tiles_size));
                intent.putExtra("itemValue", displayedMapCacheValue);
                // Decimal input is allowed here; checkUserInput rounds it to whole MB.
                intent.putExtra("itemInputType", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                startActivityForResult(intent, 55);
            }
        });

    }
    
    @Override
    protected void setupToolbarButtons(){
        button2.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_update));
        button2.setVisibility(View.VISIBLE);
        // The purge button appears only when at least one tile has been downloaded. Otherwise it
        // keeps its default visibility.
        if(this.mapTilesDownloaded != 0){
            button3.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.button_purge));
            button3.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Checks the user input and update the displayed map cache value in case that
     * the input is valid, if the input is not valid the new value will be reset
     * to the last displayed value
     * 
     * @return true if the user input is valid
     */
    private boolean checkUserInput(String currentText){            
        // Returns true only when a new value in range was stored. An unchanged value returns false
        // with no toast and no change to the configuration.
        boolean valid = false;            
        long csize = 0;            
        
        try {                
        	// Null or empty input is treated as "0", which then fails the range check and shows
        	// the toast.
        	if(currentText==null || currentText.length() <=0)
        	{
        		currentText = "0";
        	}
            csize = Math.round(Double.parseDouble(currentText));

            // Input equal to the displayed value skips everything below, including the range
            // message.
            if(displayedMapCacheValue!=null && !displayedMapCacheValue.equals(String.valueOf(MathUtil.round(csize,0)))){
	            long lowerLimit = 1L;
	            long upperLimit = 4096L;
	            // The range is 1 to 4096 MB inclusive. The top value stores 4096 * 1048576 =
	            // 4294967296 bytes, which needs the long.
	            if(csize >= lowerLimit && csize <= upperLimit){
	                valid = true;
	                displayedMapCacheValue = String.valueOf(MathUtil.round(csize,0));
	                // The configuration holds the limit in bytes, while this screen works in MB.
	                ConfigurationManager.Maps.mapCacheSize.set(csize * MB_IN_BYTES);
	                displayedMapCacheValue  = String.valueOf(MathUtil.round(csize,0));
	                // Keeps only the text before any ".", so the field always shows a whole
	                // number.
	                displayedMapCacheValue = displayedMapCacheValue.indexOf(".")>-1 ? displayedMapCacheValue.substring(0,displayedMapCacheValue.indexOf(".")) : displayedMapCacheValue;

	                // Redraws the "size of limit" line so it shows the new limit next to the
	                // current total.
	                runOnUiThread(new Runnable(){
	                    public void run(){
	                    	long mapCacheSize = ConfigurationManager.Maps.mapCacheSize.get();
	                    	String cacheSizeStr = getDisplaySizeForBytes(mapCacheSize);
	                    	String currentSizeString = getDisplaySizeForBytes(currentSize);

	                    	((TextView) findViewById(R.id.automatic_tileCountTv)).setText(getString(R.string.tile_size) + ": " + currentSizeString + " " + getString(R.string.ofStr) + " " + cacheSizeStr);
	                        cacheMaxET.setText(displayedMapCacheValue);
	                    }
	                });
	                // The provider is told about the new limit on its own thread, keeping that
	                // work off the UI thread.
	                if (mpManager != null){
	                	new Thread(){
	                		public void run(){
	                			new WelvavexTilePackProvider(mpManager, null).onMaxAllowedSpaceUpdated();
	                		}
	                	}.start();
	                	
	                }
	            } else {
	                Toast.makeText(this, "Cache Size should be between " + lowerLimit + 
	                        " MB and " + upperLimit + " MB", Toast.LENGTH_LONG).show();
	                cacheMaxET.setText(displayedMapCacheValue);
	            }
            }
        } catch (Exception e){
            cacheMaxET.setText(displayedMapCacheValue);
        }
        return valid;            
    }

    @Override  
    /*  
     * Method used for handling toolbar click on the update button. 
     * */
    public void button2Clicked(View sender){
        //Check if we create a Map Pack right now and if yes show information and do NOT allow update.
        if(mpManager.isMapPackCreationInProgress()){
            Toast.makeText(this, R.string.map_pack_saving_in_progress_msg, Toast.LENGTH_SHORT).show();
        }
        else
        // Check if we download a Map Pack right now and if yes show information and do NOT allow update.
        if(mpManager.isMapPackDownloadInProgress()){
            Toast.makeText(this, R.string.map_pack_download_in_progress_msg, Toast.LENGTH_SHORT).show();
        }else{              
            // build the alert dialog - text from strings.xml
            showAlertDialog(51, R.string.update, R.string.update_map_set_msg, R.string.yes, R.string.no);
        }
    }
    
    @Override  
    /*  
     * Method used for handling toolbar click on the purge button. 
     * */
    public void button3Clicked(View sender){
        //check if we save a Map Pack right now and if yes show information and do NOT allow purge.
        if(mpManager.isMapPackCreationInProgress()){  
            Toast.makeText(this, R.string.map_pack_saving_in_progress_msg, Toast.LENGTH_SHORT).show();
        }
        else
        // check if we download a Map Pack right now and if yes show information and do NOT allow purge.
        if(mpManager.isMapPackDownloadInProgress()){
            Toast.makeText(this, R.string.map_pack_download_in_progress_msg, Toast.LENGTH_SHORT).show();
        } else {
            // build the alert dialog - text from strings.xml              
            showAlertDialog(49, R.string.purge, R.string.purge_map_set_msg, R.string.yes, R.string.no);
        }
    }
    
    @Override
    protected void purgeAction(){
        // Runs on a worker thread started by the base class, and the activity finishes afterwards.
        mpManager.clearAutomaticCache();
    }
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only request code 55 is handled here. Every other code, including the dialog
        // confirmations 49, 50 and 51, goes to the base class.
        switch(requestCode){
            case 55:
                // Result code 2 is the only one that applies the edited value. The extras are read
                // without a null check on that path.
                if(resultCode == 2){
                	checkUserInput(data.getExtras().getString("itemValue"));
                }
                break;
            default:{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }  
    }
}
