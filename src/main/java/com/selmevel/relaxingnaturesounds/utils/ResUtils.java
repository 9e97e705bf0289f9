/*
 * Looks up resources by name in the application's package through getIdentifier. An unknown name
 * gives 0 from getDrawableId, and getString then throws Resources.NotFoundException because it is
 * asked for id 0.
 */
package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;

/**
 * Resources by name, in the application's package.
 */
public class ResUtils {
    private final Context context;

    public ResUtils(Context context) {
        this.context = context;
    }

    public int getDrawableId(String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public String getString(String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
