// Stand-in for AdMob's InterstitialAd: never loads, so there is never anything to show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /** Error code passed to onAdFailedToLoad: no ad to show. */
    private static final int ERROR_CODE_NO_FILL = 3;

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        // No ad unit is ever asked for.
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        // Nothing is ever loaded, so nothing is shown.
    }
}
