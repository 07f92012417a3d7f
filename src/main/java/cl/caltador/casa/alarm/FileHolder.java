/*
 * Keeps the path of a custom alarm tone in the private "iota_alarm" preferences. AlarmService
 * plays that file when getTone finds a regular file there, and otherwise uses a system sound;
 * clearTone deletes both the file and the key.
 */
package cl.caltador.casa.alarm;

import android.content.Context;

import java.io.File;

public final class FileHolder {
    static final String PREF = "iota_alarm";
    private FileHolder() {}

    public static void setTone(Context c, File f) {
        if (f == null) return;
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("tone_file", f.getAbsolutePath()).apply();
    }

    public static File getTone(Context c) {
        String p = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString("tone_file", "");
        if (p == null || p.isEmpty()) return null;
        File f = new File(p);
        // A stale path whose file was removed reads the same as having no tone.
        return f.isFile() ? f : null;
    }

    public static void clearTone(Context c) {
        File f = getTone(c);
        if (f != null) f.delete();
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .remove("tone_file").apply();
    }
}
