package org.beldelio.android.SimpleMetronome;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
  public final static String APPLICATION_ID = "org.beldelio.android.SimpleMetronome";
  public final static String BUILD_TYPE = "release";
  public final static int VERSION_CODE = 65;
  public final static String VERSION_NAME = "10.10.14";
}
