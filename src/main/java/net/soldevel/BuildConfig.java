package net.soldevel;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.soldevel.gplayer_a";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gp_a_prd";
  public static final String FLAVOR_environment = "_prd";
  public static final String ENVIRONMENT_NAME = "";
  public static final String FLAVOR_version = "gp_a";
  public static final String ENVIRONMENT_LOG_NAME = "prd";
  public static final String ACCOUNT = "";
  public static final String POSSWORD = "";
  public static final String REGISTER_POSSWORD = "";
  public static final String TRANSACTION_POSSWORD = "";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "3.11.0";
}
