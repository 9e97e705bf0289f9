/*
 * Keeps one integer per item under keys of the form "sound.<category>.<wallpaper>" or
 * "music.<category>.<wallpaper>". For example, saving 40 for wallpaper Home_0 in category Home
 * writes "sound.Home.Home_0". An item never saved reads as DEFAULT_VOLUME (50), and saved values
 * are stored exactly as given.
 */
package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Volume (0 to 100) saved per sound and per music item, keyed by wallpaper and category id.
 */
public class VolumePref {
    public static final int DEFAULT_VOLUME = 50;
    private final SharedPreferences preferences;

    private VolumePref(Context context) {
        preferences = context.getSharedPreferences("volumePref", Context.MODE_PRIVATE);
    }

    public static VolumePref getInstance(Context context) {
        return new VolumePref(context);
    }

    public int getSoundVolume(String wallpaperId, String categoryId) {
        return preferences.getInt("sound." + categoryId + "." + wallpaperId, DEFAULT_VOLUME);
    }

    public void saveSoundVolume(String wallpaperId, String categoryId, int volume) {
        preferences.edit().putInt("sound." + categoryId + "." + wallpaperId, volume).apply();
    }

    public int getMusicVolume(String wallpaperId, String categoryId) {
        return preferences.getInt("music." + categoryId + "." + wallpaperId, DEFAULT_VOLUME);
    }

    public void saveMusicVolume(String wallpaperId, String categoryId, int volume) {
        preferences.edit().putInt("music." + categoryId + "." + wallpaperId, volume).apply();
    }
}
