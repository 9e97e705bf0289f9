/*
 * Holds a single long under "time" and returns 0 when nothing has been saved. Each getInstance
 * call builds a new wrapper, but the framework returns the same SharedPreferences object for a
 * given file name, so a value saved through one wrapper is read at once through another.
 */
package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sleep timer's duration, or while it runs the time left, in seconds.
 */
public class TimePrefs {
    private static final String KEY_TIME = "time";
    private final SharedPreferences preferences;

    private TimePrefs(Context context) {
        preferences = context.getSharedPreferences("timePrefs", Context.MODE_PRIVATE);
    }

    public static TimePrefs getInstance(Context context) {
        return new TimePrefs(context);
    }

    public long getTime() {
        return preferences.getLong(KEY_TIME, 0);
    }

    public void saveTime(long seconds) {
        preferences.edit().putLong(KEY_TIME, seconds).apply();
    }
}
