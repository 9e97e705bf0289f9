package com.selmevel.relaxingnaturesounds;

public final class BuildConfig {
    public static final Boolean NO_MUSIC = true;
    public static final Boolean SHOW_DOWNLOADABLE_MUSIC = NO_MUSIC;
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.selmevel.lofi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "lofi";
    public static final int VERSION_CODE = 102;
    public static final String VERSION_NAME = "11.0";
    public static final String MONTHLY_AD_SKU = "com.selmevel.lofi.monthlysubs";
    public static final String MAIN_ACTION = "com.selmevel.lofi.action.main";
    public static final String PLAY_ACTION = "com.selmevel.lofi.action.play";
    public static final String PAUSE_ACTION = "com.selmevel.lofi.action.pause";
    public static final String PAUSE_ACTION_NOISY = "com.selmevel.lofi.action.pause.noisy";
    public static final String STOP_ACTION = "com.selmevel.lofi.action.stop";
    public static final String ONE_TIME_SKU = "com.selmevel.promo";
    public static final String YEARLY_AD_SKU = "com.selmevel.lofi.yearlysubs";
    public static final String DATABASE_NAME = "lofi";
    public static final String MINT_APP_ID = "YOUR_MINT_APP_ID";
    public static final String ENCRYPTION_KEY = "YOUR_ENCRYPTION_KEY";
    public static final int ENCRYPTION_KEY_LENGTH = 256;
    public static final String ENCRYPTION_TYPE = "aes";
    public static final String ENCRYPTION_CIPHER_MODE = "ecb";
    public static final int ENCRYPTION_PADDING_SCHEME = 0;
    public static final Boolean IS_PAID = false;
    public static final String APP_ID = "YOUR_ADMOB_APP_ID";
    public static final String FIREBASE_PACKAGE_NAME = "com.selmevel.lofi";
}
