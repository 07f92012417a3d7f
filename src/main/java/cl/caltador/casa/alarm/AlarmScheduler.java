/*
 * Stores the alarm profile fetched from CASA in the app's preferences and arms one AlarmManager
 * ring per alarm in it. refreshFromServer saves the fetched profile and then calls scheduleAll.
 * scheduleAll reads the stored profile, works out each alarm's next time with nextTime and arms it
 * through schedule. It also cancels rings at indexes that held an alarm last time but no longer
 * do. armed_count is the shared state that lets it find those stale indexes, because each
 * PendingIntent uses the alarm's index as its request code.
 */
package cl.caltador.casa.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the profile that CASA sends and arms its alarms with AlarmManager. Each alarm's
 * PendingIntent uses its index in the profile as request code.
 */
public final class AlarmScheduler {
    /** Above any profile index, so the snooze ring never replaces a profile alarm. */
    public static final int SNOOZE_CODE = 41003;
    /**
     * Only static helpers, so no instances.
     */
    private AlarmScheduler() {}

    public static SharedPreferences prefs(Context c) {
        // Every part of the app reads and writes this one private preferences file.
        return c.getSharedPreferences(FileHolder.PREF, Context.MODE_PRIVATE);
    }

    public static JSONObject profile(Context c) { return stored(c, "profile_json"); }

    /** The JSON object stored under key, or an empty one when none is stored or it does not parse. */
    static JSONObject stored(Context c, String key) {
        // An unset key gives "{}", which parses to an empty object; a stored value that does not
        // parse also falls back to an empty object.
        try { return new JSONObject(prefs(c).getString(key, "{}")); }
        catch (Exception e) { return new JSONObject(); }
    }

    /** Throws when CASA cannot be reached; the stored profile and its alarms then stay. */
    public static void refreshFromServer(Context c) throws Exception {
        // Net.get throws before anything is stored, so a failed fetch changes nothing here.
        JSONObject p = Net.get("action=device_profile&profile=" + Net.enc(BuildConfig.PROFILE));
        // apply updates the in-memory preferences at once, so scheduleAll below already reads the
        // new profile.
        prefs(c).edit().putString("profile_json", p.toString()).apply();
        scheduleAll(c);
    }

    /**
     * Arms every profile alarm at its next time. Indexes up to the count armed last time that the
     * profile no longer holds, or whose time does not parse, are cancelled.
     */
    public static void scheduleAll(Context c) {
        JSONArray alarms = profile(c).optJSONArray("alarms");
        int n = alarms == null ? 0 : alarms.length();
        // Holds how many indexes the previous run armed; it is 0 on the first run.
        int armed = prefs(c).getInt("armed_count", 0);
        // Going up to the larger count reaches stale indexes. With armed_count 3 and a new profile
        // of 1 alarm, indexes 1 and 2 get a null alarm and are cancelled.
        for (int i = 0; i < Math.max(n, armed); i++) {
            JSONObject a = i < n ? alarms.optJSONObject(i) : null;
            // A missing entry or a time that does not parse gives -1 and leads to the cancel
            // branch.
            long at = a == null ? -1 : nextTime(a.optString("time", ""));
            if (at >= 0) schedule(c, i, a, at);
            else {
                // PendingIntent matching ignores extras, so the bare ring intent with the same
                // request code finds an armed alarm. FLAG_NO_CREATE returns null when there is
                // none instead of creating one.
                PendingIntent pi = PendingIntent.getForegroundService(c, i, ringIntent(c),
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                // Cancels both the AlarmManager entry and the PendingIntent itself.
                if (pi != null) { alarmManager(c).cancel(pi); pi.cancel(); }
            }
        }
        // Saves the new count, including indexes that were skipped for a bad time, so the next
        // run's loop covers them.
        prefs(c).edit().putInt("armed_count", n).apply();
    }

    /**
     * Arms one ring of alarm a at the given time. Exact when the app may schedule exact alarms;
     * otherwise the inexact call, so a missing permission does not stop the alarm.
     */
    public static void schedule(Context c, int requestCode, JSONObject a, long at) {
        // FLAG_UPDATE_CURRENT puts the new alarm JSON into an existing PendingIntent with the same
        // code. Setting an equal PendingIntent again replaces its earlier alarm, so re-arming
        // never duplicates it.
        PendingIntent pi = PendingIntent.getForegroundService(c, requestCode,
                ringIntent(c).putExtra("alarm_json", a.toString()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = alarmManager(c);
        // canScheduleExactAlarms exists only from API 31 (S); on older releases exact alarms are
        // always used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /** The next moment after now at "HH:mm" local time, or -1 when the text is no such time. */
    static long nextTime(String hhmm) {
        String[] p = hhmm.split(":");
        // Text without exactly one colon, such as "pronto", is rejected here.
        if (p.length != 2) return -1;
        try {
            long now = System.currentTimeMillis();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(now);
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(p[0].trim()));
            cal.set(Calendar.MINUTE, Integer.parseInt(p[1].trim()));
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // A time not after now moves to tomorrow. At 22:00, "06:45" gives tomorrow 06:45, and
            // a time equal to now also moves to tomorrow.
            if (cal.getTimeInMillis() <= now) cal.add(Calendar.DAY_OF_MONTH, 1);
            return cal.getTimeInMillis();
        } catch (NumberFormatException e) {
            // A non-numeric part, such as "ab:10", ends here.
            return -1;
        }
    }

    private static Intent ringIntent(Context c) {
        return new Intent(c, AlarmService.class).setAction(AlarmService.ACTION_RING);
    }

    private static AlarmManager alarmManager(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }
}
