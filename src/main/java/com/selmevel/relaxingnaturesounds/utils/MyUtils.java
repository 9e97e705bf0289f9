package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.selmevel.relaxingnaturesounds.ui.home.defaultwallpapers.HomeSoundFragment;

import java.util.Locale;

public final class MyUtils {

    private MyUtils() {
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from an hour on: 3725 gives "1:02:05".
     */
    public static String secToTimeForHomeScreen(long seconds) {
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds % 3600 / 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Seconds in words for the details screen: 3725 gives "1 h 2 min 5 sec", 65 gives "1 min 5 sec".
     */
    public static String secToTimeForDetailsScreen(long seconds) {
        String time = (seconds % 3600 / 60) + " min " + (seconds % 60) + " sec";
        return seconds >= 3600 ? (seconds / 3600) + " h " + time : time;
    }

    /**
     * The screen shown when a launch names no other.
     */
    public static Fragment getFragmentForDefault(Context context) {
        return new HomeSoundFragment();
    }
}
