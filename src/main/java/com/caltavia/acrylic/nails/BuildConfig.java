package com.caltavia.acrylic.nails;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltavia.acrylic.nails";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.2.2.7";
  public static final int VERSION_CODE = 2227;
}
