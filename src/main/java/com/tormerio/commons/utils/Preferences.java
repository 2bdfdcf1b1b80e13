/*
 * Wraps one SharedPreferences file behind typed get and put calls. The static factories pick the
 * file: the app's default file, reached through the application context or a given context, or a
 * private file by name. Every accessor then delegates to that file. Instances hold no state beyond
 * the file, so two wrappers over the same file read and write the same values. Writes go through
 * apply(), so later reads see a value at once while the disk write happens in the background.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.tormerio.app.framework.HSApplication;

/**
 * The framework's preferences: the app's one default SharedPreferences file, or a named file.
 */
public class Preferences {
    /**
     * Context hands out one object per file name within the process, so wrappers made separately
     * over the same file share it.
     */
    private final SharedPreferences prefs;

    private Preferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /** The default file of the app. */
    public static Preferences getDefault() {
        // Goes through get(Context), so this and get(context) for any context of this app reach
        // the same default file.
        return get(HSApplication.getAppContext());
    }

    /** The default file, through the given context. */
    public static Preferences get(Context context) {
        return new Preferences(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /** The file of that name. */
    public static Preferences getInstance(Context context, String fileName) {
        // MODE_PRIVATE keeps the file to this app. A name with no file yet reads as empty, so
        // every getter returns its default until something is written.
        return new Preferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    /** Whether the key holds a value. */
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /** The string stored under the key, or the default. */
    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /** Stores the string under the key. */
    public void putString(String key, String value) {
        // Each put opens its own editor and applies it at once, so several puts in a row are
        // several separate applies. A null value removes the key, as SharedPreferences.Editor
        // treats it.
        prefs.edit().putString(key, value).apply();
    }

    /** The int stored under the key, or the default. */
    public int getInt(String key, int defaultValue) {
        // Like the other typed getters, this throws ClassCastException when the key holds a value
        // of another type, such as a string stored with putString. The default is returned only
        // when the key is absent.
        return prefs.getInt(key, defaultValue);
    }

    /** Stores the int under the key. */
    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** The long stored under the key, or the default. */
    public long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /** Stores the long under the key. */
    public void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** The float stored under the key, or the default. */
    public float getFloat(String key, float defaultValue) {
        return prefs.getFloat(key, defaultValue);
    }

    /** Stores the float under the key. */
    public void putFloat(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    /** The boolean stored under the key, or the default. */
    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    /** Stores the boolean under the key. */
    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
