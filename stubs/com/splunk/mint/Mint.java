// Stand-in for Splunk MINT's crash reporter: it reports nothing.
package com.splunk.mint;

import android.app.Application;

public final class Mint {

    private Mint() {
    }

    public static void disableNetworkMonitoring() {
        // Nothing is monitored.
    }

    public static void initAndStartSession(Application app, String apiKey) {
        // No session is started and nothing is reported.
    }
}
