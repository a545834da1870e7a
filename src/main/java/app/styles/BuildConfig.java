package app.styles;

/** The build's version, under the package the app's code imports it from. */
public final class BuildConfig {
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String appVersion = VERSION_NAME;
}
