/*
 * Wraps the default SharedPreferences under fixed string keys. Each getter supplies its own
 * default, so an unset key still reads sensibly. Each setter writes through apply(), which commits
 * asynchronously, although later reads from the same SharedPreferences object already see the new
 * value.
 */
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
        // Only DefaultLayout gets a default written. Other keys rely on their getters' defaults.
        if (!prefs.contains("DefaultLayout")) {
            prefs.edit().putString("DefaultLayout", "LIST").apply();
        }
    }

    public String getDefaultLayout() {
        // Falls back to "LIST" even if initSettings was never called.
        return prefs.getString("DefaultLayout", "LIST");
    }

    public boolean isHideRead() {
        // Unset means read articles are shown.
        return prefs.getBoolean("HideRead", false);
    }

    public void setHideRead(boolean hideRead) {
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    /** The article order, an index into the sortarticleby_entries array: 0 newest first, 1 oldest first, 2 title. */
    public int getSortBy() {
        // Unset gives 0, newest first. Values outside the array are not checked here.
        return prefs.getInt("SortBy", 0);
    }

    public void setSortBy(int sortBy) {
        prefs.edit().putInt("SortBy", sortBy).apply();
    }

    public boolean isConfirmActions() {
        // Unset defaults to true, so confirmations are on until the user turns them off.
        return prefs.getBoolean("ConfirmActions", true);
    }

    /** With this on, starring an article marks it unread (ToggleStarTask). */
    public boolean isMarkReadOnStar() {
        return prefs.getBoolean("MarkReadOnStar", false);
    }
}
