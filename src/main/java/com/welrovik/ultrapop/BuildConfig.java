package com.welrovik.ultrapop;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.welrovik.ultrapoppro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 35;
  public static final String VERSION_NAME = "2.1.9";
}
