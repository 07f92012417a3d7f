package cl.caltador.casa.alarm;

public final class R {
    private R() {}
    public static final class string { public static int app_name = 0x7f0d001c; private string() {} }
    public static final class style { public static int AppTheme = 0x7f0e0005; private style() {} }
    public static final class drawable { public static int ic_alarm = 0x7f070057; private drawable() {} }
}
