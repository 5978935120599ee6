package com.pelvovel.timetravel;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.pelvovel.timetravel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64";
  public static final int VERSION_CODE = 200013;
  public static final String VERSION_NAME = "2.8.4";
}
