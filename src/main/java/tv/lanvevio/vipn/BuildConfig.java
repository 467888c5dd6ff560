package tv.lanvevio.vipn;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "tv.lanvevio.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 352;
  public static final String VERSION_NAME = "3.5.2";
}
