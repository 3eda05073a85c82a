package com.welvavex.outdoors.backpacker.android;

import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.android.inapp.InAppManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.geodetic.Datum;
import com.welvavex.outdoors.backpacker.tools.ToolMapCache;
import com.welvavex.outdoors.backpackerle.android.UpgradeInfoActivity;

/**
 * Application of the Backpacker apps: trip packages, in-app billing and the features that the
 * LE edition gates.
 */
public class BackpackerApplication extends OutdoorsApplication {
    private SQLitePackageManager tripPackageManager;
    private InAppManager inAppManager;

    public synchronized SQLitePackageManager getTripPackageManager() {
        if (tripPackageManager == null) {
            tripPackageManager = new SQLitePackageManager(this);
        }
        return tripPackageManager;
    }

    public synchronized InAppManager getInAppManager() {
        if (inAppManager == null) {
            inAppManager = new InAppManager(this);
        }
        return inAppManager;
    }

    /** Records a video; the result comes back to parentActivity with activityRequestCode. */
    public void takeVideo(WelvavexBaseActivity parentActivity, int activityRequestCode) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        parentActivity.startActivityForResult(intent, activityRequestCode);
    }

    /** Sets the datum used to show positions (an unknown name gives WGS84). */
    public boolean changeDatum(String datum, Context context) {
        ConfigurationManager.datum.set(Datum.fromName(datum).getName());
        return true;
    }

    /** Opens the map cache tool for the trip. */
    public boolean openMapCacheTool(Context context, int tripId) {
        Intent intent = new Intent(context, ToolMapCache.class);
        intent.putExtra("tripId", tripId);
        startFrom(context, intent);
        return true;
    }

    public void showUpgradeActivity(Context context) {
        startFrom(context, new Intent(context, UpgradeInfoActivity.class));
    }

    private void startFrom(Context context, Intent intent) {
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
