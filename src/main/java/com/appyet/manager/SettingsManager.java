package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The user's settings, kept in the default SharedPreferences. */
public class SettingsManager {
    private final SharedPreferences prefs;

    public SettingsManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Writes the defaults of settings not set yet. */
    public void initSettings() {
        if (!prefs.contains("DefaultLayout")) {
            prefs.edit().putString("DefaultLayout", "LIST").apply();
        }
    }

    public String getDefaultLayout() {
        return prefs.getString("DefaultLayout", "LIST");
    }
}
