/*
 * Keeps each forum module's login in a private SharedPreferences file, under keys made of the
 * module id and a field name, such as 5.userName. The two ForumModule helpers turn the kept values
 * into the addresses a sign-in needs.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/** The kept forum logins, one per forum module, with the last session token the forum gave. */
public class AccountStore {
    private final SharedPreferences prefs;

    public AccountStore(Context context) {
        prefs = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public void save(long moduleId, String userName, String userId, String password, String token) {
        // All four fields go in one edit, applied in the background; a null value removes that key
        // instead of storing it.
        prefs.edit().putString(moduleId + ".userName", userName).putString(moduleId + ".userId", userId)
                .putString(moduleId + ".password", password).putString(moduleId + ".token", token).apply();
    }

    public String getUserName(long moduleId) {
        return prefs.getString(moduleId + ".userName", null);
    }

    public String getUserId(long moduleId) {
        return prefs.getString(moduleId + ".userId", null);
    }

    public String getPassword(long moduleId) {
        return prefs.getString(moduleId + ".password", null);
    }

    public String getToken(long moduleId) {
        return prefs.getString(moduleId + ".token", null);
    }

    /** Where the kept login signs in; null when no login is kept. */
    public String getAuthUrl(ForumModule module) {
        // Only the kept user name is checked, not the password.
        return getUserName(module.moduleId) == null ? null : module.address;
    }

    /** The forum address carrying the kept session token; null when none is kept. */
    public String getTokenUrl(ForumModule module) {
        String token = getToken(module.moduleId);
        // For example, token abc gives the module address followed by ?token=abc.
        return token == null ? null : module.address + "?token=" + token;
    }
}
