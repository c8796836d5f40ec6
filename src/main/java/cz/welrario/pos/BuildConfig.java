package cz.welrario.pos;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cz.welrario.pos.legacy";
  public static final String BUILD_TYPE = "release_apk";
  public static final String ENVIRONMENT = "apk";
  public static final int VERSION_CODE = 714;
  public static final String VERSION_NAME = "2.9.212.1-legacy-apk";
}
