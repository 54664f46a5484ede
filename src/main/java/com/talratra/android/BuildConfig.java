package com.talratra.android;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.talratra.android";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "0.6.37";

    /** Enable self-update mechanism. */
    public static final boolean ENABLE_SELF_UPDATE = true;
}
