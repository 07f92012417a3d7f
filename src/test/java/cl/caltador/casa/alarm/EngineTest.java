/*
 * Robolectric tests of the background engine and the scheduler against the CASA test server. They
 * cover heartbeats, remote ring and stop commands, syncing and arming of profile alarms, re-arming
 * after a ring, rejection of bad times, Net's encoding and failures, and boot. Commands and
 * profiles are written as files with Casa.put, and the posted log is then searched for the
 * expected forms. The shadow AlarmManager's list of scheduled alarms shows what the scheduler
 * armed.
 */
package cl.caltador.casa.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The engine against the CASA stand-in: ticks, remote commands, scheduled alarms, boot. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * A profile with two alarms, one of them without a label.
     */
    private static final String TWO = "{\"alarms\":[{\"id\":\"a1\",\"label\":\"Colegio\",\"time\":\"06:45\"},{\"id\":\"a2\",\"time\":\"21:10\"}]}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AlarmScheduler.prefs(app);
    /**
     * The intent that starts the engine without ringing.
     */
    private final Intent start = new Intent(app, AlarmService.class).setAction(AlarmService.ACTION_START);

    @Before public void setUp() throws Exception {
        Casa.reset();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    private List<ScheduledAlarm> scheduled() { return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms(); }

    /**
     * split with limit -1 keeps trailing empty parts, so the piece count minus one is the number
     * of matches. "a=x&b=x" split on "x" gives 3 pieces, so 2. part is read as a regular
     * expression.
     */
    private static int count(String s, String part) { return s.split(part, -1).length - 1; }

    @Test public void theEngineIsForegroundAndEachTickSendsAHeartbeat() throws Exception {
        AlarmService s = Casa.service(start);
        assertEquals("Nora · Alarmas activas", shadowOf(s).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // The first tick's heartbeat reports one armed engine and no ring.
        Casa.await(() -> Casa.posted("action=heartbeat&profile=nora&armed=1&ringing=0&mode=native_service&app_version=3.0.1"));
    }

    @Test public void aRemoteRingRingsAcksAndIsNotHandledAgain() throws Exception {
        String cmd = "{\"id\":\"c1\",\"action\":\"ring\",\"label\":\"Arriba Nora\"}";
        Casa.put("command.json", cmd);
        AlarmService s = Casa.service(start);
        // The command served as command.json makes the engine ring and ack with status ringing.
        Casa.await(() -> Casa.posted("command_id=c1&status=ringing"));
        assertTrue(prefs.getBoolean("ringing", false));
        assertTrue(prefs.getString("active_alarm_json", "").contains("Arriba Nora"));
        // The handled command id is saved, and that saved id is what blocks a repeat.
        Casa.await(() -> "c1".equals(prefs.getString("last_command_id", "")));
        s.stopAlarm("test");
        // The same command is served again after the ring has been stopped.
        Casa.put("command.json", cmd);
        int beats = count(Casa.posts(), "action=heartbeat");
        // Moves the main looper's clock 20 s ahead so the next tick is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A new heartbeat proves a later tick has run and read the repeated command.
        Casa.await(() -> count(Casa.posts(), "action=heartbeat") > beats);
        assertFalse(prefs.getBoolean("ringing", false));
        // Still one ringing ack, so the repeated id was not handled again.
        assertEquals(1, count(Casa.posts(), "status=ringing"));
    }

    @Test public void aRemoteStopStopsTheRingAndAcks() throws Exception {
        Casa.service(Casa.ring(app, "{\"id\":\"a1\"}"));
        assertTrue(prefs.getBoolean("ringing", false));
        // The stop command is put only after the first tick, so a later tick is the one that reads
        // it.
        Casa.await(() -> Casa.posted("action=heartbeat")); // the first tick is over
        Casa.put("command.json", "{\"id\":\"s1\",\"action\":\"stop\"}");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Casa.await(() -> Casa.posted("command_id=s1&status=stopped"));
        assertFalse(prefs.getBoolean("ringing", false));
    }

    @Test public void syncArmsEachAlarmAtItsNextTimeAndCancelsRemovedOnes() throws Exception {
        Casa.put("profile.json", TWO);
        AlarmScheduler.refreshFromServer(app);
        long now = System.currentTimeMillis();
        Set<String> times = new HashSet<>();
        for (ScheduledAlarm a : scheduled()) {
            // Every trigger falls after now and no more than one day ahead, as nextTime gives.
            assertTrue(a.getTriggerAtMs() > now && a.getTriggerAtMs() <= now + AlarmManager.INTERVAL_DAY);
            // Formatted in the default time zone, as nextTime's Calendar uses, so the "HH:mm"
            // texts match.
            times.add(new SimpleDateFormat("HH:mm").format(a.getTriggerAtMs()));
        }
        assertEquals(Set.of("06:45", "21:10"), times);
        Casa.put("profile.json", "{\"alarms\":[{\"id\":\"a2\",\"time\":\"21:10\"}]}");
        // The stored armed_count of 2 makes scheduleAll cancel index 1.
        AlarmScheduler.refreshFromServer(app);
        assertEquals(1, scheduled().size());
    }

    @Test public void aFiredAlarmRingsThatAlarmAndIsArmedAgain() throws Exception {
        Casa.put("profile.json", TWO);
        AlarmScheduler.refreshFromServer(app);
        // fireAlarm removes the fired entry and starts its service intent.
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(scheduled().get(0));
        assertEquals(1, scheduled().size());
        Intent fired = shadowOf(app).getNextStartedService();
        Casa.service(fired);
        assertTrue(prefs.getBoolean("ringing", false));
        assertEquals(new JSONObject(fired.getStringExtra("alarm_json")).getString("id"),
                new JSONObject(prefs.getString("active_alarm_json", "")).getString("id"));
        // The ring re-armed its alarm for the next day, so two are armed again.
        assertEquals(2, scheduled().size());
    }

    @Test public void anAlarmWithoutAValidTimeIsNotArmed() throws Exception {
        Casa.put("profile.json", "{\"alarms\":[{\"id\":\"a1\",\"time\":\"07:00\"},{\"id\":\"a2\",\"time\":\"pronto\"}]}");
        AlarmScheduler.refreshFromServer(app);
        // "pronto" fails nextTime, so only the first alarm is armed.
        assertEquals(1, scheduled().size());
    }

    @Test public void netEncodesFormsAndThrowsOnAFailedAnswer() {
        assertEquals("label=Hora+de+ir&x=%C3%B1%26", Net.form("label", "Hora de ir", "x", "ñ&"));
        // The server does not give a usable answer for this action, so get throws.
        assertThrows(Exception.class, () -> Net.get("action=unknown"));
    }

    @Test public void bootReArmsTheAlarmsAndStartsTheEngine() {
        // commit, not apply, so the profile is written before the receiver reads it; no server
        // call is needed.
        prefs.edit().putString("profile_json", TWO).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(2, scheduled().size());
        assertEquals(AlarmService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
    }
}
