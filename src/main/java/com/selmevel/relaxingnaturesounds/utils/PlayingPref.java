/*
 * Records, in one SharedPreferences file, which wallpaper and category each of the two players
 * holds and whether it plays. The save methods set the ids and turn the flag on, the pause methods
 * clear only the flag and keep the ids, and clearPlaying removes both id pairs and turns both
 * flags off. registerListener lets callers react to any of these writes.
 */
package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the melodies (sound) and music players hold, and whether each plays.
 */
public class PlayingPref {
    private static final String PREFS_NAME = "playingPref";
    private static final String SOUND_ID = "soundWallpaperId", SOUND_CATEGORY = "soundCategoryId", SOUND_PLAYING = "soundPlaying";
    private static final String MUSIC_ID = "musicWallpaperId", MUSIC_CATEGORY = "musicCategoryId", MUSIC_PLAYING = "musicPlaying";

    /**
     * Static and assigned by the constructor, so anyPlaying can be called without an instance.
     * Every getInstance call assigns it again, to the same file.
     */
    private static SharedPreferences preferences;

    private PlayingPref(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PlayingPref getInstance(Context context) {
        return new PlayingPref(context);
    }

    /**
     * This returns false until getInstance has run at least once in the process, and otherwise
     * true when either flag is set.
     */
    public static boolean anyPlaying() {
        return preferences != null && (preferences.getBoolean(SOUND_PLAYING, false) || preferences.getBoolean(MUSIC_PLAYING, false));
    }

    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public void saveCurrentPlayingSound(String wallpaperId, String categoryId) {
        preferences.edit().putString(SOUND_ID, wallpaperId).putString(SOUND_CATEGORY, categoryId).putBoolean(SOUND_PLAYING, true).apply();
    }

    public void saveCurrentPlayingMusic(String wallpaperId, String categoryId) {
        preferences.edit().putString(MUSIC_ID, wallpaperId).putString(MUSIC_CATEGORY, categoryId).putBoolean(MUSIC_PLAYING, true).apply();
    }

    public void pauseCurrentPlayingSound() {
        preferences.edit().putBoolean(SOUND_PLAYING, false).apply();
    }

    public void pauseCurrentPlayingMusic() {
        preferences.edit().putBoolean(MUSIC_PLAYING, false).apply();
    }

    /**
     * Both players are reset in one edit, so a listener never sees ids removed while a flag is
     * still on.
     */
    public void clearPlaying() {
        preferences.edit().remove(SOUND_ID).remove(SOUND_CATEGORY).remove(MUSIC_ID).remove(MUSIC_CATEGORY)
                .putBoolean(SOUND_PLAYING, false).putBoolean(MUSIC_PLAYING, false).apply();
    }
}
