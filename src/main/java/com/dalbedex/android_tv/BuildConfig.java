package com.dalbedex.android_tv;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.dalbedex.android_tv";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 76;
  public static final String VERSION_NAME = "7.1.4";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
