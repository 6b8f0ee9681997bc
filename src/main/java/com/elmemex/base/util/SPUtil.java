/*
 * Gives a process-wide wrapper around the sp_config SharedPreferences file: init opens it with the
 * application context, getInstance creates it on demand, and the typed getters and chainable
 * putters read and write single keys.
 */
package com.elmemex.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.elmemex.base.BaseApplication;

/**
 * SharedPreferences of the app. Absent values read as "", false and 0.
 */
public class SPUtil {
    private static final String NAME = "sp_config";
    private static SPUtil instance;
    private final SharedPreferences sp;

    private SPUtil(Context context) {
        sp = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        // Each call replaces the instance; the application context avoids holding on to an
        // activity.
        instance = new SPUtil(context.getApplicationContext());
    }

    public static synchronized SPUtil getInstance() {
        if (instance == null) {
            // Requires BaseApplication.application to be set, or the lateinit read throws.
            init(BaseApplication.application);
        }
        return instance;
    }

    public String getString(String key) {
        return sp.getString(key, "");
    }

    /**
     * The def overloads return def for absent keys; a key stored with another type throws
     * ClassCastException.
     */
    public String getString(String key, String def) {
        return sp.getString(key, def);
    }

    public boolean getBoolean(String key) {
        return sp.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp.getBoolean(key, def);
    }

    public int getInt(String key) {
        return sp.getInt(key, 0);
    }

    public int getInt(String key, int def) {
        return sp.getInt(key, def);
    }

    public long getLong(String key) {
        return sp.getLong(key, 0L);
    }

    public long getLong(String key, long def) {
        return sp.getLong(key, def);
    }

    public SPUtil putString(String key, String value) {
        // Each put is its own edit applied asynchronously, so a chain of three puts commits three
        // separate edits, each visible to readers at once.
        sp.edit().putString(key, value).apply();
        return this;
    }

    public SPUtil putBoolean(String key, boolean value) {
        sp.edit().putBoolean(key, value).apply();
        return this;
    }

    public SPUtil putInt(String key, int value) {
        sp.edit().putInt(key, value).apply();
        return this;
    }

    public SPUtil putLong(String key, long value) {
        sp.edit().putLong(key, value).apply();
        return this;
    }
}
