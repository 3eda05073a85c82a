/*
 * Declares each setting as a static typed object that holds its preference key and default. get
 * reads the current value from the shared preferences on every call, and set writes it with apply,
 * so later reads in the process see it at once while the disk write happens in the background.
 * Settings are grouped by area in nested classes, and every read and write goes through
 * preferences(), which needs the platform provider's context to be ready.
 */
package com.welvavex.mobile.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvavex.mobile.Application;

import java.io.File;

/**
 * The app's settings. Each setting is kept in the SharedPreferences "configuration" under its
 * field name; a setting that was never set answers its default. The preferences are reached through
 * the context Application.init was given.
 */
public class ConfigurationManager {
    private static final String PREFERENCES_NAME = "configuration";

    public static final StringSetting serverUrl = new StringSetting("serverUrl", "localhost:8080");
    public static final StringSetting bpResourcePath = new StringSetting("bpResourcePath", "/bp/");
    public static final StringSetting applicationName = new StringSetting("applicationName", "BackpackerLE");
    /** 2 is the outdoors application type (its trip stores are named OUTDOORS_*). */
    public static final LongSetting appType = new LongSetting("appType", 2L);
    public static final StringSetting datum = new StringSetting("datum", "WGS84");
    public static final LongSetting locationFormat = new LongSetting("locationFormat", 0L);
    public static final LongSetting searchResultNum = new LongSetting("searchResultNum", 0L);
    public static final LongSetting userId = new LongSetting("userId", 0L);
    public static final StringSetting username = new StringSetting("username", "");
    public static final StringSetting userEmail = new StringSetting("userEmail", "");
    public static final LongSetting lastSyncedDateTime = new LongSetting("lastSyncedDateTime", 0L);
    public static final LongSetting lastFeaturedTripPacksDateTime = new LongSetting("lastFeaturedTripPacksDateTime", 0L);
    public static final BooleanSetting deleteMediaOnTripDelete = new BooleanSetting("deleteMediaOnTripDelete", false);
    public static final BooleanSetting uploadToYoutube = new BooleanSetting("uploadToYoutube", false);
    public static final StringSetting youtubeUserName = new StringSetting("youtubeUserName", "");
    public static final StringSetting youtubePassword = new StringSetting("youtubePassword", "");

    public static class Maps {
        /** Limit of the automatic tile cache, in bytes. */
        public static final LongSetting mapCacheSize = new LongSetting("mapCacheSize", 50L * 1048576L);
        public static final BooleanSetting cachingEnabled = new BooleanSetting("cachingEnabled", true);
        /** Defaults to the folder "mappacks" in the app's external files folder (or its files folder). */
        public static final StringSetting mapPackRoot = new StringSetting("mapPackRoot", null) {
            @Override
            protected String defaultValue() {
                Context context = Application.getPlatformProvider().getContext();
                File dir = context.getExternalFilesDir(null);
                // getExternalFilesDir returns null when external storage isn't available, so the
                // app's internal files folder is the fallback.
                if (dir == null) {
                    dir = context.getFilesDir();
                }
                return new File(dir, "mappacks").getAbsolutePath();
            }
        };
    }

    public static class Bugs {
        public static final BooleanSetting lowMemory = new BooleanSetting("lowMemory", false);
    }

    /**
     * The preferences are looked up on each call rather than cached, so this works only once
     * Application has a platform provider with a context; MODE_PRIVATE keeps the file to this app.
     */
    static SharedPreferences preferences() {
        return Application.getPlatformProvider().getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static abstract class Setting {
        protected final String key;

        Setting(String key) {
            this.key = key;
        }
    }

    public static class StringSetting extends Setting {
        private final String defaultValue;

        public StringSetting(String key, String defaultValue) {
            super(key);
            this.defaultValue = defaultValue;
        }

        /**
         * Overridable so that a default can be computed at read time, as mapPackRoot does.
         */
        protected String defaultValue() {
            return defaultValue;
        }

        public String get() {
            return preferences().getString(key, defaultValue());
        }

        /**
         * Under the SharedPreferences contract a null value removes the key, so set(null) makes
         * get answer the default again.
         */
        public void set(String value) {
            preferences().edit().putString(key, value).apply();
        }

        /** True if the value is null or "". */
        public boolean isEmpty() {
            String value = get();
            return value == null || value.length() == 0;
        }
    }

    public static class LongSetting extends Setting {
        private final long defaultValue;

        public LongSetting(String key, long defaultValue) {
            super(key);
            this.defaultValue = defaultValue;
        }

        public long get() {
            // If the value stored under the key is not a long, SharedPreferences throws
            // ClassCastException rather than returning the default.
            return preferences().getLong(key, defaultValue);
        }

        public void set(long value) {
            preferences().edit().putLong(key, value).apply();
        }
    }

    public static class BooleanSetting extends Setting {
        private final boolean defaultValue;

        public BooleanSetting(String key, boolean defaultValue) {
            super(key);
            this.defaultValue = defaultValue;
        }

        public boolean get() {
            return preferences().getBoolean(key, defaultValue);
        }
    }
}
