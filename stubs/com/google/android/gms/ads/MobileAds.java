// Stand-in for AdMob's MobileAds: initialisation does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        // No ad service is contacted.
    }
}
