/*
 * Shows the summary of a map pack that is already stored, and offers view, update, purge and
 * delete actions on it. getExtras takes the pack name and id from the launch extras. updateValues
 * then reads that pack's stored specs into the shared show flags and zoom ranges. setupViews and
 * customUpdateView render the name field and a summary text built from those values. Tapping the
 * name opens an edit dialog whose result renames the pack, and purgeAction removes the pack's tile
 * files.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvavex.mobile.android.R;
import com.welvavex.outdoors.backpacker.dialogs.DialogEditItem;
import com.welvavex.outdoors.backpacker.map.MapSetReviewActivity;

public class ToolMapCacheCompleteSummary extends ToolMapCacheCommon
{	

	@Override
	protected int utilViewLayout()
	{
		return R.layout.map_cache_complete_summary;
	}

	@Override
	protected void getExtras(Bundle extras)
	{
		mapSetName = extras.getString(EXTRA_PACK_NAME);
		// packId must be set here before updateValues uses it to query the pack's specs.
		packId = extras.getInt(EXTRA_PACK_ID);
	}

	@Override
	protected void updateValues()
	{
		Cursor c = mpManager.getSpecsCursor(packId);
		int minIndex = c.getColumnIndex("min_zoom");
		int maxIndex = c.getColumnIndex("max_zoom");
		int typeIndex = c.getColumnIndex("type");
			
		// The first letter of each spec row's type picks the map type to enable. A second row with
		// the same letter overwrites the earlier zoom range, letters outside the six cases are
		// skipped, and an empty cursor leaves every flag unchanged.
		while (c.moveToNext())
		{
			switch(c.getString(typeIndex).charAt(0))
			{
			case 's':
				showStreets = true;
				streetsZoomMin = c.getInt(minIndex);
				streetsZoomMax = c.getInt(maxIndex);
				break;
			case 't':
				showTopo = true;
				topoZoomMin = c.getInt(minIndex);
				topoZoomMax = c.getInt(maxIndex);
				break;
			case 'h':
				showHybrid = true;
				hybridZoomMin = c.getInt(minIndex);
				hybridZoomMax = c.getInt(maxIndex);
				break;
			case 'a':
				showAerial = true;
				aerialZoomMin = c.getInt(minIndex);
				aerialZoomMax = c.getInt(maxIndex);
				break;
			case 'r':
				showTerrain = true;
				terrainZoomMin = c.getInt(minIndex);
				terrainZoomMax = c.getInt(maxIndex);
				break;
			case 'p':
				// Public land rows only raise the flag; no zoom range is read for them.
				showPublic = true;
				break;
			}
		}
		
		c.close();	
	}

	@Override
	protected void setupToolbarButtons()
	{
		button1.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_view));
		button1.setVisibility(View.VISIBLE);
		
		button2.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_update));
		button2.setVisibility(View.VISIBLE);
		
		button3.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_purge));
		button3.setVisibility(View.VISIBLE);
		
		button4.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_delete));
		button4.setVisibility(View.VISIBLE);
		
	}

	@Override
	protected void setupViews()
	{
		nameTxt = (EditText)findViewById(R.id.complete_nameTxt);
		TextView summaryTxt = (TextView)findViewById(R.id.complete_summaryTxt);
		
		// The stored name is written only into an empty field, so text already in the field is
		// kept.
		if(nameTxt.length() == 0)
			nameTxt.setText(mapSetName);
		
		nameTxt.setOnClickListener(new View.OnClickListener()
 		{

 			@Override
 			public void onClick(View v)
 			{
 				Intent i = new Intent(ToolMapCacheCompleteSummary.this, DialogEditItem.class);
 				i.putExtra("itemLabel", getString(R.string.name));
 				// The dialog starts from mapSetName rather than from the field's current text.
 				i.putExtra("itemValue", mapSetName);
 				i.putExtra("itemInputType", InputType.TYPE_CLASS_TEXT);
 				// Request code 55 is matched in onActivityResult, which applies the edited name.
 				startActivityForResult(i, 55);
 			}
 						
 		});
		
		summaryTxt.setText(getSummaryText());
			
	}

	@Override
	protected void customUpdateView()
	{
		TextView summaryTxt = (TextView)findViewById(R.id.complete_summaryTxt);
		summaryTxt.setText(getSummaryText());
	}
	
	
	private String getSummaryText()
	{
		String retVal = getCommonSummaryText();
		
		retVal += "Map Tiles: " + mapTilesDownloaded + "\n";
			
		// The suffix compares downloaded tiles to the pack's tile total: 80 of 100 gives
		// "(Partial)", while 100 of 100 leaves only the two trailing spaces.
		retVal += "Total Size: " + getDisplaySizeForBytes(currentSize) + "  " + (mapTilesDownloaded < mapTilesCount? "(Partial)" : "");
		
		return retVal;
		
	}
	

	@Override
	public void button1Clicked(View sender)
	{
		Intent i = new Intent(ToolMapCacheCompleteSummary.this, MapSetReviewActivity.class);
		// The cast to long stores the pack id as a long extra rather than an int.
		i.putExtra(MapSetReviewActivity.PACK_ID, (long) packId);
		startActivity(i);
	
	}

	@Override
	public void button2Clicked(View sender)
	{
		showAlertDialog(51, R.string.update, R.string.update_map_set_msg,
						R.string.yes, R.string.no);
		
		
	}

	@Override
	public void button3Clicked(View sender)
	{
		showAlertDialog(49, R.string.purge, R.string.purge_map_set_msg,
				R.string.yes, R.string.no);
	}

	@Override
	public void button4Clicked(View sender)
	{
		showAlertDialog(50, R.string.delete, R.string.delete_map_set_msg,
				R.string.yes, R.string.no);
		
	}

	@Override
	protected void purgeAction()
	{
		mpManager.deleteTileFilesFromPack(packId, true);
		
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
		case 55:
			// Only result code 2 applies the returned name; any other result leaves the name
			// unchanged, and other request codes fall through to the base class.
			if (resultCode == 2)
			{
				updateName(data.getExtras().getString("itemValue"));
				
			}
			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	
	}	
	
}
