package com.welvavex.mobile.android;

import android.content.Context;
import android.preference.PreferenceManager;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.login.LoginManager;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.outdoors.gpsapp.util.ExceptionHandler;

/**
 * Base Android application: binds the core to the app context, logs uncaught exceptions and
 * holds the managers shared by all screens.
 */
public class WelvavexBaseApplication extends android.app.Application {
    private LoginManager loginManager;
    private MessageManager messageManager;

    @Override
    public void onCreate() {
        super.onCreate();
        Application.init(this);
        ExceptionHandler exceptionHandler = ExceptionHandler.getInstance();
        exceptionHandler.register();
        exceptionHandler.submitAllLogsIfExceptionsAreLogged();
    }

    public synchronized LoginManager getLoginManager() {
        if (loginManager == null) {
            loginManager = new LoginManager();
        }
        return loginManager;
    }

    public synchronized MessageManager getMessageManager() {
        if (messageManager == null) {
            messageManager = new MessageManager(this);
        }
        return messageManager;
    }

    /**
     * Stores the map type (position in the map type list) that the map screens show.
     */
    public void changeMapType(int mapTypePosition, Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_map_type), mapTypePosition).commit();
    }
}
