package com.veltador.app.china;

/**
 * Build-time release-channel constants:
 *  - REGION_FLAVOR / STORE_CHANNEL select China + web distribution;
 *  - MAP_VENDOR selects Baidu;
 *  - IS_PRO_BUILD and ENABLE_REWARDED_AD_GATE are off for this build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.veltador.app.china.free";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "webFree";
    public static final int VERSION_CODE = 625;
    public static final String VERSION_NAME = "6.2.0-china-free";
    public static final String REGION_FLAVOR = "china";
    public static final String STORE_CHANNEL = "WEBSITE_DIRECT";
    public static final String MAP_VENDOR = "BAIDU_MAP_CHINA";
    public static final boolean IS_PRO_BUILD = false;
    public static final boolean ENABLE_REWARDED_AD_GATE = false;
    public static final boolean IS_WEB_DIRECT_CHANNEL = true;
}
