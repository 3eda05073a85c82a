package com.welvavex.mobile.android;

import com.welvavex.mobile.SuccessFailListener;
import com.welvavex.mobile.android.inapp.SQLitePurchaseManager;
import com.welvavex.mobile.android.locations.UserLocationManager;
import com.welvavex.mobile.android.map.MapPackManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.outdoors.gpsapp.Activity;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;

/**
 * Application of the outdoors apps: map packs, purchases, user locations, the guide trip and the
 * navigation target.
 */
public class OutdoorsApplication extends WelvavexBaseApplication {
    /** Navigation target, set by UtilBarBaseActivity.setCurrentWaypointLocation. */
    public PointOfInterest gotoWaypoint;

    private Trip guideTrip;
    private MapPackManager mapPackManager;
    private SQLitePurchaseManager purchaseManager;
    private UserLocationManager userLocationManager;

    public synchronized MapPackManager getMapPackManager() {
        if (mapPackManager == null) {
            mapPackManager = new MapPackManager(this);
        }
        return mapPackManager;
    }

    public synchronized SQLitePurchaseManager getPurchaseManager() {
        if (purchaseManager == null) {
            purchaseManager = new SQLitePurchaseManager(this);
        }
        return purchaseManager;
    }

    public synchronized UserLocationManager getUserLocationManager() {
        if (userLocationManager == null) {
            userLocationManager = new UserLocationManager(this);
        }
        return userLocationManager;
    }

    public void syncPurchases(SuccessFailListener listener) {
        getPurchaseManager().syncPurchases(ConfigurationManager.userId.get(), listener);
    }

    /** This app records no trips, so no trip is ever active. */
    public boolean tripActive() {
        return false;
    }

    public Trip getCurrentTrip() {
        return null;
    }

    /** The selected sport activity; this app has no activity selection, so it is null. */
    public Activity getCurrentActivity() {
        return null;
    }

    public Trip guideTrip() {
        return guideTrip;
    }

    public void setGuideTrip(Trip trip) {
        guideTrip = trip;
    }

    public void resetGuideTrip() {
        guideTrip = null;
    }
}
