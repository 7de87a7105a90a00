package com.privilio.crm.debug;

public final class BuildConfig {
    public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.acme.crm";
  public static final String BUILD_TYPE = "release";
  public static final String CRM_BASE_URL = "https://crm.example";
  public static final String APP_ID = "acme-crm-android-debug";
  public static final int VERSION_CODE = 47;
  public static final String VERSION_NAME = "0.2.27";
  public static final String FLAVOR = "acme";
}
