package com.welvavex.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welvavex.mobile.android.AndroidPlatformProvider;

/**
 * Core application singleton (not the android.app.Application): holds the platform provider.
 * Settings (ConfigurationManager) are read through the provider's context.
 */
public class Application {
    private static Application mInstance;
    private static AndroidPlatformProvider mPlatformProvider;

    private Application() {
    }

    /** Called first thing when the Android application starts; binds the core (and the settings) to appContext. */
    public static void init(Context appContext) {
        Context context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
        mPlatformProvider = new AndroidPlatformProvider(context);
        if (mInstance == null) {
            mInstance = new Application();
        }
    }

    public static Application getInstance() {
        return mInstance;
    }

    public static AndroidPlatformProvider getPlatformProvider() {
        return mPlatformProvider;
    }

    /** The version name of the installed package. */
    public String getVersion() {
        Context context = mPlatformProvider.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always installed
            throw new IllegalStateException(e);
        }
    }
}
