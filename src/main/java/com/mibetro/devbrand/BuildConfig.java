package com.mibetro.devbrand;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.mibetro.worktrack";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "worktrack";
  public final static int VERSION_CODE = 6203300;
  public final static String VERSION_NAME = "6.20.33.00";
}
