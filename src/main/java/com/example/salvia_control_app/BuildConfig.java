package com.example.salvia_control_app;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "io.solrotro.office";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1694;
  public static final String VERSION_NAME = "1.4.4";
}
