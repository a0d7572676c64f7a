package com.zenbevo.MJS;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.zenbevo.MJS";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 400607;
    public static final String VERSION_NAME = "1.6.1";
}
