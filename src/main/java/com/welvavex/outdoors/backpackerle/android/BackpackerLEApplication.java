/*
 * Gates paid features of the LE edition by checking PurchaseManager before each action, then
 * either delegating to BackpackerApplication or showing the upgrade screen instead.
 */
package com.welvavex.outdoors.backpackerle.android;

import android.content.Context;

import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.inapp.PurchaseManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.outdoors.backpacker.android.BackpackerApplication;

/**
 * <h1>BackpackerLEApplication</h1>
 * 
 * <p>
 * BackpackerLEApplication is responsible for Backpacker LE application level task and is derived from BackpackerApplication
 * </p>
 */
public class BackpackerLEApplication extends BackpackerApplication {

    @Override
    public void takeVideo(WelvavexBaseActivity parentActivity,
	    int activityRequestCode) {
	// Without pro access no video is taken; the upgrade screen is shown and the request code goes
	// unused.
	if (!PurchaseManager.getInstance().hasProFeatureAccess())
	    showUpgradeActivity(parentActivity);
	else
	    super.takeVideo(parentActivity, activityRequestCode);

    }

    @Override
    public boolean changeDatum(String datum, Context context) {
	boolean returnVal = true;
	// Only NAD27 is gated, matched ignoring case; any other datum passes straight to the parent's
	// result.
	if(datum.equalsIgnoreCase(Datum.NAD27.getName()) && !PurchaseManager.getInstance().hasProFeatureAccess()){
	    returnVal = false;
	    showUpgradeActivity(context);
	}
	else
	    returnVal = super.changeDatum(datum, context);
	return returnVal;
    }

    @Override
    public boolean openMapCacheTool(Context context, int tripId) {
	boolean returnVal = true;
	// Map caching uses its own availability check rather than pro access; false tells the caller
	// the tool did not open.
	if(PurchaseManager.getInstance().isMapCachingAvailable())
	    returnVal = super.openMapCacheTool(context, tripId);
	else{ 
	    showUpgradeActivity(context);
	    returnVal = false;
	}
	return returnVal;
    }
}
