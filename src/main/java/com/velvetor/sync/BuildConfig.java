package com.velvetor.sync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velvetor.sync.rescate";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "7.22.20";
  public static final int VERSION_CODE = 7240;
}
