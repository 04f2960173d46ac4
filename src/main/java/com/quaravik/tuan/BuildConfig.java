package com.quaravik.tuan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.quaravik.tuan";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 20200116;
  public static final String VERSION_NAME = "1.0.2";
  public static final boolean IS_DEBUG = Boolean.parseBoolean("false");
  public static final String SERVER_URL = "https://api.shop.example/";
}
