package vip.ylyw.crmapi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vip.ylyw.crmapi";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14114;
  public static final String VERSION_NAME = "1.1.4";
}
