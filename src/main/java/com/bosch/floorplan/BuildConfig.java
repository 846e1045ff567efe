package com.bosch.floorplan;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.bosch.floorplan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "normal";
  public static final int VERSION_CODE = 0;
  public static final String VERSION_NAME = "1.5.0.0";
  public static final boolean NOT_USE_GLM_100 = false;
  public static final boolean NOT_USE_GLM_50 = false;
}
