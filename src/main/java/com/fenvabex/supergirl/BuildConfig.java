package com.fenvabex.supergirl;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fenvabex.supergirl";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleNone";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1";
  public static final String FLAVOR_base_version = "google";
  public static final String FLAVOR_objective_store = "none";
  public static final long BUILD_TIME = 1525659827398L;
  public static final String APP_SCREEN_ORIENTATION = "portrait";
}
