/*
 * Builds the app's single screen in code, starts AlarmService and runs a server sync as soon as it
 * opens. It then shows a status summary of the received alarms and of the permissions that alarms
 * depend on. Its buttons restart the service and sync, fire a test ring, step through the
 * notification, exact-alarm and full-screen permission screens, and ask for a battery-optimization
 * exemption. The status is recomputed on every resume, so it reflects changes made in system
 * screens opened from here.
 */
package cl.caltador.casa.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private TextView status;
    /**
     * Raw pixels, passed to setPadding without density conversion.
     */
    private final int pad = 24;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(buildUi());
        startEngine();
        // syncNow writes to status at once, so the UI must be built before it runs.
        syncNow();
    }

    @Override protected void onResume() {
        super.onResume();
        updateStatus();
    }

    private View buildUi() {
        ScrollView sv = new ScrollView(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(17, 24, 39));
        sv.addView(root);

        root.addView(txt(this, "⏰ Alarma de " + BuildConfig.CHILD_NAME, 30, true));
        root.addView(txt(this, "IOTA CASA · motor nativo Android", 15, false));
        status = txt(this, "Revisando estado…", 16, true);
        status.setPadding(0, 28, 0, 20);
        root.addView(status);

        root.addView(btn(this, "✅ Activar motor y sincronizar", v -> { startEngine(); syncNow(); }));
        root.addView(btn(this, "🧪 Probar alarma ahora", v -> testAlarm()));
        root.addView(btn(this, "🔐 Revisar permisos importantes", v -> requestCriticalPermissions()));
        root.addView(btn(this, "🔋 Excluir de optimización de batería", v -> requestBatteryExemption()));

        root.addView(txt(this, "Para máxima confiabilidad, deja concedidos: notificaciones, alarmas exactas, pantalla completa y sin optimización de batería. Las alarmas programadas usan AlarmManager y funcionan aunque cierres la interfaz.", 14, false));
        root.addView(txt(this, "Versión " + BuildConfig.VERSION_NAME + " · " + BuildConfig.FLAVOR, 12, false));
        return sv;
    }

    /** Shared with AlarmActivity, so both screens look alike. */
    static TextView txt(Context c, String s, int sp, boolean bold) {
        // setTextSize reads sp as scaled pixels; the padding is 10 px above and below.
        TextView t = new TextView(c);
        t.setText(s); t.setTextColor(Color.WHITE); t.setTextSize(sp);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        t.setPadding(0, 10, 0, 10);
        return t;
    }

    /**
     * Buttons fill the width with 8 px vertical margins; setAllCaps(false) keeps each label's case
     * and emoji as written.
     */
    static Button btn(Context c, String s, View.OnClickListener l) {
        Button b = new Button(c);
        b.setText(s); b.setTextSize(16); b.setAllCaps(false);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 8, 0, 8);
        b.setLayoutParams(lp);
        return b;
    }

    /**
     * If the service is already running, this only delivers ACTION_START, which onStartCommand
     * ignores, so repeated taps are harmless.
     */
    private void startEngine() {
        Intent i = new Intent(this, AlarmService.class).setAction(AlarmService.ACTION_START);
        try {
            startForegroundService(i);
        } catch (Exception e) {
            try { startService(i); } catch (Exception ignored) {}
        }
    }

    private void syncNow() {
        status.setText("Sincronizando con CASA…");
        // A fresh executor serves each call, and shutdown lets the sync finish before its thread
        // ends; results return through runOnUiThread because views may only be touched on the main
        // thread.
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                AlarmScheduler.refreshFromServer(this);
                runOnUiThread(() -> {
                    Toast.makeText(this, "Sincronización lista", Toast.LENGTH_SHORT).show();
                    updateStatus();
                });
            } catch (Exception e) {
                // A null exception message is printed as the text "null".
                runOnUiThread(() -> status.setText("⚠ Sin conexión con CASA. Las alarmas ya guardadas siguen disponibles.\n" + e.getMessage()));
            }
        });
        ex.shutdown();
    }

    private void testAlarm() {
        try {
            // The fields match a remote ring's, but no command_id is sent, so nothing is
            // acknowledged; "manual-test" becomes the stored active alarm id.
            JSONObject a = new JSONObject()
                    .put("id", "manual-test")
                    .put("label", "Prueba de alarma")
                    .put("challenge", "qr_math")
                    .put("max_snooze", 0)
                    .put("snooze_minutes", 0);
            startForegroundService(new Intent(this, AlarmService.class)
                    .setAction(AlarmService.ACTION_RING)
                    .putExtra("alarm_json", a.toString()));
        } catch (Exception ignored) {}
    }

    /**
     * Checks one permission per tap in a fixed order: notifications on API 33+, exact alarms on
     * API 31+, then full-screen intents on API 34+. Each missing one opens its request and
     * returns, so repeated taps walk through them, and the toast appears only when no screen was
     * opened.
     */
    private void requestCriticalPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 41);
                return;
            }
        }
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
            try {
                startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (Exception ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (!nm.canUseFullScreenIntent()) {
                try {
                    startActivity(new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:" + getPackageName())));
                    return;
                } catch (Exception ignored) {}
            }
        }
        Toast.makeText(this, "Permisos críticos revisados", Toast.LENGTH_LONG).show();
        updateStatus();
    }

    private void requestBatteryExemption() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + getPackageName())));
                return;
            } catch (Exception ignored) {}
        }
        Toast.makeText(this, "Optimización de batería ya revisada", Toast.LENGTH_SHORT).show();
    }

    private void updateStatus() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Below the API level that introduced each restriction, the item counts as granted.
        boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        boolean battery = pm.isIgnoringBatteryOptimizations(getPackageName());
        boolean full = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).canUseFullScreenIntent();
        boolean notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
        JSONObject p = AlarmScheduler.profile(this);
        // The count is the length of the stored profile's "alarms" array, or 0 when the profile
        // has no such array.
        int count = p.optJSONArray("alarms") == null ? 0 : p.optJSONArray("alarms").length();
        // This flag is persisted by AlarmService and is only reread on resume or after a sync, not
        // live.
        boolean ringing = AlarmScheduler.prefs(this).getBoolean("ringing", false);
        status.setText((ringing ? "🔴 SONANDO\n" : "🟢 Motor configurado\n") +
                "Alarmas recibidas: " + count + "\n" +
                (exact ? "✅" : "⚠") + " Alarmas exactas   " +
                (full ? "✅" : "⚠") + " Pantalla completa\n" +
                (notifications ? "✅" : "⚠") + " Notificaciones   " +
                (battery ? "✅" : "⚠") + " Batería sin restricción");
    }
}
