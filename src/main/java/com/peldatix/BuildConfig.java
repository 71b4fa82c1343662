package com.peldatix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralmezo.DraronexAnyscan";
  public static final String BUILD_TYPE = "Anyscan";
  public static final String FLAVOR = "ANYSCAN4GOOGLE";
  public static final int VERSION_CODE = 42805;
  public static final String VERSION_NAME = "4.28.5";
}
