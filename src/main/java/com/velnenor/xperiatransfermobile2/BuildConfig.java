package com.velnenor.xperiatransfermobile2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.velnenor.xperiatransfermobile2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "general";
  public static final int VERSION_CODE = 2493443;
  public static final String VERSION_NAME = "1.3.0.A.3.3";
  public static final boolean IS_RELEASE_BUILD = true;
  public static final boolean REPORT_ANALYTICS = false;
  public static final boolean REPORT_CRASHES = false;
}
