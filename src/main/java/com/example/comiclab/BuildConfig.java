package com.example.comiclab;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.comiclab";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "V1.1.6.1122";
  public static final int VERSION_CODE = 18;
}
