package com.wb.shadowofwar;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.wb.shadowofwar";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "releaseSettings";
  public static final int VERSION_CODE = 53863;
  public static final String VERSION_NAME = "1.8.2.53863";
}
