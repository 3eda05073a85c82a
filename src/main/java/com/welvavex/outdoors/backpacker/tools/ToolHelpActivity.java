/*
 * Shows a web help page, either general or for one tool, based on an optional "toolName" intent
 * extra that onCreate reads and getUrltoShow turns into the page address.
 */
package com.welvavex.outdoors.backpacker.tools;

import android.os.Bundle;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.config.ConfigurationManager;

public class ToolHelpActivity extends ToolWebViewActivity{
	private String toolName;
	@Override
	protected String getViewTitle() {
		return "Help";
	}
	

	public void onCreate(Bundle savedInstanceState)
	{

		// The extra is read before super.onCreate, so toolName is already set when any base-class
		// setup runs.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle!=null)
		{
			toolName = bundle.getString("toolName");		
		}

		super.onCreate(savedInstanceState);			


	}
	@Override
	protected String getUrltoShow() {
		// Switch between allTabHelp and individual tab help depending what 
		// was passed in in tool name. 
		if (toolName == null)
		{
			// A null toolName, meaning no extras or no "toolName" key, selects the general help
			// page.
			return "http://"+ConfigurationManager.serverUrl.get()+getString(R.string.url_help)+"?" + onlineArgs();
		}
		else
		{
		    // toolName fills the placeholder in url_help_tool; ToolMapCache, for example, passes
		    // its tool name with spaces removed.
		    return "http://"+ConfigurationManager.serverUrl.get()+ String.format(getString(R.string.url_help_tool), toolName) + "?" + onlineArgs();
		}
	}
}
