package com.obletix.imagecombinerpaid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.obletix.imagecombinerpaid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20403;
  public static final String VERSION_NAME = "2.0403";
}
