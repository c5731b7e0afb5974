package com.quavibex.spz.dev;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final boolean JPUSH_CONFIGURED = false;
    public static final String APPLICATION_ID = "com.quavibex.spz";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "0.3.1";
    public static final String API_BASE = "https://app.example/api/v1/";
}
