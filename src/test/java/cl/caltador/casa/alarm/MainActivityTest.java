/*
 * Robolectric tests of MainActivity's screen against the CASA test server: starting the engine and
 * syncing on open, the status text when CASA cannot be reached, and the permission and battery
 * buttons. The status line is found by its "Alarmas recibidas" text, and the tests wait with
 * Casa.await for syncs that finish on other threads.
 */
package cl.caltador.casa.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { Casa.reset(); }

    /**
     * Returns null until the screen shows the status line.
     */
    private TextView status(MainActivity a) { return Casa.find(a.getWindow().getDecorView(), TextView.class, "Alarmas recibidas"); }

    @Test public void opensStartsTheEngineAndSyncsTheProfile() throws Exception {
        Casa.put("profile.json", "{\"alarms\":[{\"id\":\"a1\",\"time\":\"07:00\"},{\"id\":\"a2\",\"time\":\"08:00\"}]}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Labels are matched by substring, so each string needs to be only part of a view's text.
        for (String s : new String[] {"⏰ Alarma de Nora", "✅ Activar motor", "🧪 Probar alarma", "🔐 Revisar permisos", "🔋 Excluir", "Versión 3.0.1 · nora"}) {
            assertNotNull(s, Casa.find(a.getWindow().getDecorView(), TextView.class, s));
        }
        // Opening the screen starts AlarmService.
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The count of 2 appears only after the sync on another thread has finished.
        Casa.await(() -> status(a) != null && status(a).getText().toString().contains("Alarmas recibidas: 2"));
        assertEquals(2, AlarmScheduler.profile(app).getJSONArray("alarms").length());
    }

    @Test public void withCasaDownTheStatusSaysSoAndStoredAlarmsStay() throws Exception {
        // commit stores the profile before the activity is built, so it is there when the sync
        // fails.
        AlarmScheduler.prefs(app).edit().putString("profile_json", "{\"alarms\":[{\"id\":\"a1\",\"time\":\"07:00\"}]}").commit();
        // Port 1 is expected to refuse the connection, so every request fails quickly.
        System.setProperty("casa.url", "http://127.0.0.1:1/api");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        Casa.await(() -> Casa.find(a.getWindow().getDecorView(), TextView.class, "Sin conexión con CASA") != null);
        // Pausing and resuming rebuilds the status from stored data, and the stored alarm is still
        // counted.
        c.pause().resume();
        assertTrue(status(a).getText().toString().contains("Alarmas recibidas: 1"));
    }

    @Test public void permissionsAreAskedOnePerPressInOrder() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button b = Casa.find(a.getWindow().getDecorView(), Button.class, "🔐");
        // The first press asks for the notification permission.
        b.performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With notifications granted, the next press opens the exact-alarm settings.
        b.performClick();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With exact alarms allowed, the third press moves on to the full-screen intent settings.
        b.performClick();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(a).getNextStartedActivity().getAction());
    }

    @Test public void batteryButtonOpensTheRequestOrOnlyToastsOnceExempt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button b = Casa.find(a.getWindow().getDecorView(), Button.class, "🔋");
        // When the app is not yet exempt, the press opens the request to ignore battery
        // optimizations.
        b.performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // Once exempt, the press only shows a toast and starts no activity.
        b.performClick();
        assertEquals("Optimización de batería ya revisada", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
