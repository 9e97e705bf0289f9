/*
 * Holds the store product IDs for one one-time purchase and two subscriptions.
 */
package com.selmevel.relaxingnaturesounds.inapp;

public class InAppConfig {
    public static String ONE_TIME_SKU = "com.selmevel.promo";
    public static String YEARLY_AD_SKU = "com.selmevel.lofi.yearlysubs";
    public static String MONTHLY_AD_SKU = "com.selmevel.lofi.monthlysubs";
}
