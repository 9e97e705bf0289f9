/*
 * Wraps FirebaseAnalytics: each sendAnalysis call logs one event named by the action, with the id
 * and name under the item_id and item_name keys.
 */
package com.selmevel.relaxingnaturesounds.firebaseAnalytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Sends play and pause events with the sound's id and name.
 */
public class Analytics {
    private final FirebaseAnalytics firebaseAnalytics;

    public Analytics(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void sendAnalysis(String id, String name, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", id);
        bundle.putString("item_name", name);
        firebaseAnalytics.logEvent(action, bundle);
    }
}
