/*
 * Wraps the app's default SharedPreferences in static helpers that store and read strings,
 * booleans, ints and longs by key. Every write opens a fresh editor and calls commit(), which
 * saves synchronously and returns a result that is ignored here. Reads fall back to null for
 * strings, false for booleans, and to a caller-given default for ints and longs.
 */
package com.apps.bsideme.clientmodule.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
    static public void saveToPref(Context context, String key, String value) {
        // commit() finishes the write before returning, so a read straight after sees the new
        // value.
        preferences(context).edit().putString(key, value).commit();
    }

    static public void saveToPref(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).commit();
    }

    static public void saveToPref(Context context, String key, int id) {
        preferences(context).edit().putInt(key,id).commit();
    }

    public static void saveToPref(Context context, String key, long timestamp) {
        preferences(context).edit().putLong(key, timestamp).commit();
    }

    public static String getFromPref(Context context, String key) {
        // Returns null when the key is absent; SharedPreferences throws ClassCastException if the
        // key holds a non-string value.
        return preferences(context).getString(key, null);
    }

    /**
     * Each helper resolves the same default preferences file for the context, so values saved by
     * one overload are visible to the matching getter.
     */
    static public SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    static public boolean getFromPrefBool(Context context, String key) {
        return preferences(context).getBoolean(key,false);
    }

    static public void removeFromPref(Context context, String key) {
        preferences(context).edit().remove(key).commit();
    }

    public static int getFromPrefInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key,defaultValue);
    }

    public static long getFromPrefLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key,defaultValue);
    }
}
