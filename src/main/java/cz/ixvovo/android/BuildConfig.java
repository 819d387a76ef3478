package cz.ixvovo.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.sherlogtrace.KJPdaSTO";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SherlogTrace_CZ";
  public static final int VERSION_CODE = 179;
  public static final String VERSION_NAME = "2.252";
  public static final String CAPITAL_LATITUDE = "50.0746506";
  public static final String CAPITAL_LONGITUDE = "14.4711058";
}
