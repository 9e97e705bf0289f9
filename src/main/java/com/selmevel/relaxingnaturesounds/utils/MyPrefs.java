package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;

/**
 * The in-app status. Only the store's billing flow, not part of this app, records a purchase.
 */
public class MyPrefs {
    private static final String KEY_PURCHASED = "inAppPurchased";
    private final Context context;

    private MyPrefs(Context context) {
        this.context = context;
    }

    public static MyPrefs getInstance(Context context) {
        return new MyPrefs(context);
    }

    /**
     * True when a purchase that removes ads is recorded.
     */
    public boolean checkInappStatus() {
        return context.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getBoolean(KEY_PURCHASED, false);
    }
}
