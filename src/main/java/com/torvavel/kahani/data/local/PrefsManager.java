/*
 * Thin wrapper over the app's default SharedPreferences; writes use commit, so they finish before
 * returning.
 */
package com.torvavel.kahani.data.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsManager {
    SharedPreferences preferences;
    Context context;

    public PrefsManager(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public PrefsManager putString(String key, String value) {
        // Returns this so several puts can be chained.
        preferences.edit().putString(key, value).commit();
        return this;
    }

    public String getString(String key) {
        // A missing key reads as an empty string.
        return preferences.getString(key, "");
    }

    public boolean putBoolean(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key) {
        // A missing key reads as true, so a flag counts as on until it is stored as false.
        return preferences.getBoolean(key, true);
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }
}
