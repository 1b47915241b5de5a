package com.ralsatia.finanzas;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.ralsatia.finanzas";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "1.3.2";
  public static final int VERSION_CODE = 132;
  public static final String UPDATE_URL = "https://updates.example/version.json";
}
