/*
 * Runs once when the app process starts. It starts a Mint session with network monitoring off,
 * installs MultiDex and initialises the Mobile Ads SDK with the configured app id. It then creates
 * the empty list that unlockSku appends to.
 */
package com.selmevel.relaxingnaturesounds.base;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.MobileAds;
import com.google.firebase.auth.FirebaseUser;
import com.selmevel.relaxingnaturesounds.BuildConfig;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

public class BaseApplication extends MultiDexApplication {
    FirebaseUser user;
    List<String> allUnlockedSkus;

    @Override
    public void onCreate() {
        super.onCreate();
        setupSplunkMint();
        MultiDex.install(this);
        MobileAds.initialize(this, BuildConfig.APP_ID);
        allUnlockedSkus = new ArrayList<>();
    }

    private void setupSplunkMint(){
        Mint.disableNetworkMonitoring();
        Mint.initAndStartSession(BaseApplication.this, BuildConfig.MINT_APP_ID);
    }

    /**
     * Before onCreate has run, the list is still null and the SKU is silently dropped; a SKU
     * unlocked twice is stored twice.
     */
    public void unlockSku(String sku) {
        if (allUnlockedSkus != null) {
            allUnlockedSkus.add(sku);
        }
    }
}
