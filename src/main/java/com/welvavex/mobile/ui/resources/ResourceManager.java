package com.welvavex.mobile.ui.resources;

import android.content.Context;

import com.welvavex.mobile.Application;
import com.welvavex.mobile.android.AndroidPlatformProvider;

import java.util.Enumeration;
import java.util.Hashtable;

/** Text by key: the Android string resource of that name, or the key itself when there is none. */
public class ResourceManager {

    public static String getString(String key) {
        AndroidPlatformProvider provider = Application.getPlatformProvider();
        if (provider != null) {
            Context context = provider.getContext();
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return key;
    }

    /** The text of key with each "{name}" replaced by the value under name in insertedText. */
    public static String getString(String key, Hashtable insertedText) {
        String text = getString(key);
        if (insertedText != null) {
            for (Enumeration names = insertedText.keys(); names.hasMoreElements();) {
                Object name = names.nextElement();
                text = text.replace("{" + name + "}", String.valueOf(insertedText.get(name)));
            }
        }
        return text;
    }
}
