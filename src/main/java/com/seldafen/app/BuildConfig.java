package com.seldafen.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.seldafen.android.direct";
    public static final String BUILD_TYPE = "release";
    public static final String CORE_VERSION = "0.15.0";
    public static final boolean DEBUG = false;
    public static final String EDITION = "direct";
    public static final String GIT_SHA = "5906789";
    public static final int VERSION_CODE = 4008000;
    public static final String VERSION_NAME = "4.8.0";
}
