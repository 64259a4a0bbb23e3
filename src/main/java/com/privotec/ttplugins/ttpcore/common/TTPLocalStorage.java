/*
 * The suite's local key-value storage on the app's shared preferences.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed get and set calls on one private SharedPreferences file. Each getter returns its default
 * when the key is absent, and each setter writes in the background with apply.
 */
public class TTPLocalStorage {
    private static final String PREFERENCES_NAME = "ttp_local_storage";

    private final SharedPreferences preferences;

    public TTPLocalStorage(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setLong(String key, long value) {
        // apply updates the in-memory preferences at once, so a get that follows sees the value
        // before it reaches disk.
        preferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    /**
     * A key stored under a different type throws ClassCastException here instead of returning the
     * default.
     */
    public float getFloat(String key, float defaultValue) {
        return preferences.getFloat(key, defaultValue);
    }

    public void setFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }
}
