package com.selrinia.dine.waiter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selrinia.dine.waiter";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "2.0-native";
  public static final String BASE_URL = "https://api.example";
}
