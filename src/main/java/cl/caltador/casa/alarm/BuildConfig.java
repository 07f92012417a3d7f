package cl.caltador.casa.alarm;

public final class BuildConfig {
    public static final String PROFILE = "nora";
    public static final String APPLICATION_ID = "cl.caltador.casa.alarm.nora";
    public static final String VERSION_NAME = "3.0.1";
    public static final int VERSION_CODE = 4;
    public static final String FLAVOR = "nora";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String CHILD_NAME = "Nora";
}
