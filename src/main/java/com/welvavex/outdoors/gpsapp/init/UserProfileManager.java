package com.welvavex.outdoors.gpsapp.init;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.config.ConfigurationManager;

/**
 * The profile kept for each user who signed in on this device: name and the server time of the last
 * trip sync (seconds), in SharedPreferences "user_profiles".
 */
public class UserProfileManager {
    private static UserProfileManager instance;

    public static UserProfileManager getInstance() {
        if (instance == null) {
            instance = new UserProfileManager();
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return Application.getPlatformProvider().getContext().getSharedPreferences("user_profiles", Context.MODE_PRIVATE);
    }

    public boolean exists(long userId) {
        return preferences().contains("syncedDate_" + userId);
    }

    /**
     * The server time of the user's last sync, in seconds; -1 if none.
     */
    public long getSyncedDate(long userId) {
        return preferences().getLong("syncedDate_" + userId, -1L);
    }

    /**
     * Stores the signed-in user's name and last sync time (seconds).
     */
    public void saveUserInfo(String username, int synchronizedDate) {
        long userId = ConfigurationManager.userId.get();
        preferences().edit().putString("username_" + userId, username)
                .putLong("syncedDate_" + userId, synchronizedDate).commit();
    }
}
