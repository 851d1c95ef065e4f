/*
 * Maps event names to plugin ids in a private SharedPreferences file named after the class. One
 * instance is created lazily and kept for the whole process, and later calls reuse it whatever
 * context they pass.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's config, kept in the app's SharedPreferences.
 */
public class TSConfig {
    private static TSConfig instance = null;

    private final SharedPreferences preferences;

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences(TSConfig.class.getName(), Context.MODE_PRIVATE);
    }

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context lets the instance outlive the caller that first
            // asked for it.
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    public void setPluginForEvent(int plugin, String event) {
        preferences.edit().putInt(event, plugin).apply();
    }

    public int getPluginForEvent(String event) {
        // An event that was never set reads as 0.
        return preferences.getInt(event, 0);
    }
}
