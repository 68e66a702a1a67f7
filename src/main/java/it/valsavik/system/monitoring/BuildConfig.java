package it.valsavik.system.monitoring;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "it.valsavik.system.monitoring";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.1.209";
    public static final int VERSION_CODE = 11209;
}
