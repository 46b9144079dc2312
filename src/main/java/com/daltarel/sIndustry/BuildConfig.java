package com.daltarel.sIndustry;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.daltarel.sIndustry";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1108065;
    public static final String VERSION_NAME = "6.19.5";
    public static final String UTSVersion = "35304633414136";
    public static final String OAK = "YOUR_OAK_PLACEHOLDER";
}
