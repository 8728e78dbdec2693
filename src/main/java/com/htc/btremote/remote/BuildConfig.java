package com.htc.btremote.remote;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "global";
    public static final String APPLICATION_ID = "com.lumina.go";
    public static final String VERSION_NAME = "v3.0.0";
    public static final int VERSION_CODE = 73;
    public static final boolean SELF_UPDATE_ENABLED = true;
}
