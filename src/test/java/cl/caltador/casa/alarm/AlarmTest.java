/*
 * Robolectric tests of the ring path: the test button, stopping, the challenge screen, snooze and
 * the tone source. Each test starts AlarmService through Casa.service and reads its private player
 * field by reflection. Each then checks what the rest of the app shows: the notification, the
 * alarm stream volume, the vibrator, the preferences and the forms posted to the test server.
 * setUp resets the test server and fixes the alarm volume at 3, so a test can tell a raised volume
 * from a restored one.
 */
package cl.caltador.casa.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.VibratorManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Ringing, stopping, the alarm screen's challenge and snooze, and the tone. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /**
     * The Robolectric application that is shared by all the system services used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = app.getSystemService(AudioManager.class);
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before public void setUp() throws Exception {
        // Empties the test server's files so commands, profiles and posts do not carry over
        // between tests.
        Casa.reset();
        // Every data source gets a 60 s duration, so ShadowMediaPlayer can prepare and play any
        // tone the service loads.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // 3 is below the stream's maximum, so the tests can see it raised during a ring and
        // restored afterwards.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
    }

    private static MediaPlayer player(AlarmService s) throws Exception {
        // The field is private, so it is read by reflection; it is null once the service has
        // released the player.
        Field f = AlarmService.class.getDeclaredField("player");
        f.setAccessible(true);
        return (MediaPlayer) f.get(s);
    }

    private boolean vibrating() { return shadowOf(app.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating(); }

    private View screen(AlarmActivity a) { return a.getWindow().getDecorView(); }

    /**
     * A ring started from the test button has no command id, so the engine's tick posts a
     * heartbeat but no ack.
     */
    @Test public void theTestButtonRingsLoudWithTheDefaultToneAndPostsNothing() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clears the services started by MainActivity's own setup, so the next started service is
        // the one the button started.
        shadowOf(app).clearStartedServices();
        Casa.find(main.getWindow().getDecorView(), Button.class, "🧪").performClick();
        AlarmService s = Casa.service(shadowOf(app).getNextStartedService());
        MediaPlayer p = player(s);
        assertTrue(p.isPlaying() && p.isLooping());
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(p).getDataSource());
        // During a ring the alarm stream is at its maximum, not at the 3 set in setUp.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(vibrating());
        Notification n = shadowOf(nm).getNotification(31002);
        assertEquals("Prueba de alarma", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Detener", n.actions[0].title.toString());
        assertEquals(AlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Waiting for a heartbeat first proves the engine has posted something, so the missing ack
        // below is not just a post that has not arrived yet.
        Casa.await(() -> Casa.posted("action=heartbeat"));
        assertFalse(Casa.posted("ack_command"));
    }

    @Test public void stopEndsTheRingAndClosesTheAlarmScreen() throws Exception {
        AlarmService s = Casa.service(Casa.ring(app, "{\"id\":\"a1\",\"label\":\"Colegio\"}"));
        MediaPlayer p = player(s);
        // The screen is opened after the ring has started, so it reads the stored active alarm.
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // Sends ACTION_STOP straight to the running service as a second start command.
        s.onStartCommand(new Intent(app, AlarmService.class).setAction(AlarmService.ACTION_STOP), 0, 2);
        // Lets the stop-UI broadcast reach the screen's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(p).getState());
        assertFalse(vibrating());
        // Back to the 3 from setUp, so the volume saved before the ring was restored.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(AlarmScheduler.prefs(app).getBoolean("ringing", true));
        assertNull(shadowOf(nm).getNotification(31002));
        assertTrue(a.isFinishing());
    }

    @Test public void theAlarmScreenRefusesWrongAnswersAndStopsOnTheRightOne() throws Exception {
        // max_snooze 0 hides the snooze button. The command id c9 must come back in the ack once
        // the right answer is given.
        Casa.service(Casa.ring(app, "{\"id\":\"remote-c9\",\"label\":\"Arriba Nora\",\"max_snooze\":0}").putExtra("command_id", "c9"));
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertNotNull(Casa.find(screen(a), TextView.class, "Arriba Nora"));
        assertNull(Casa.find(screen(a), Button.class, "Posponer"));
        // Reads the two operands from the question text, since they are random.
        Matcher m = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(Casa.find(screen(a), TextView.class, "¿cuánto es").getText());
        assertTrue(m.find());
        int sum = Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
        EditText answer = Casa.find(screen(a), EditText.class, null);
        Button stop = Casa.find(screen(a), Button.class, "Detener");
        // With an empty field the screen asks for an answer instead of judging it.
        stop.performClick();
        assertNotNull(Casa.find(screen(a), TextView.class, "Escribe la respuesta"));
        // sum + 1 is always wrong, so the screen must stay open.
        answer.setText(String.valueOf(sum + 1));
        stop.performClick();
        assertNotNull(Casa.find(screen(a), TextView.class, "Respuesta incorrecta"));
        assertFalse(a.isFinishing());
        // Clears the list so the next started service checked below is the stop request sent by
        // the right answer.
        shadowOf(app).clearStartedServices();
        answer.setText(String.valueOf(sum));
        stop.performClick();
        assertTrue(a.isFinishing());
        assertEquals(AlarmService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        Casa.await(() -> Casa.posted("command_id=c9&status=stopped"));
    }

    /**
     * With max_snooze 1 the first ring offers snooze. The snoozed ring carries snoozed 1, so its
     * screen no longer does.
     */
    @Test public void snoozeRingsAgainLaterUntilMaxSnoozeIsReached() throws Exception {
        Casa.service(Casa.ring(app, "{\"id\":\"a1\",\"label\":\"Colegio\",\"max_snooze\":1,\"snooze_minutes\":5}"));
        AlarmActivity a = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        shadowOf(app).clearStartedServices();
        // Taken before the click, so the trigger time is checked against it with 2 s of slack.
        long now = System.currentTimeMillis();
        Casa.find(screen(a), Button.class, "Posponer 5 min").performClick();
        assertTrue(a.isFinishing());
        assertEquals(AlarmService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        List<ScheduledAlarm> l = shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
        // Exactly one ring is armed: the snooze, under its own request code.
        assertEquals(1, l.size());
        assertEquals(now + 5 * 60000L, l.get(0).getTriggerAtMs(), 2000);
        // Starting the service with the saved intent plays the ring that the snooze armed, with
        // its updated JSON.
        Casa.service(shadowOf(l.get(0).operation).getSavedIntent());
        AlarmActivity again = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        assertNotNull(Casa.find(screen(again), TextView.class, "Colegio"));
        assertNull(Casa.find(screen(again), Button.class, "Posponer"));
    }

    /**
     * A stored tone file is played instead of the default. Clearing it deletes the file and brings
     * the default back. A tone that fails to load ends the ring and reports an error.
     */
    @Test public void theStoredToneRingsUntilItIsCleared() throws Exception {
        File tone = new File(app.getFilesDir(), "tono.mp3");
        Files.write(tone.toPath(), new byte[] {1, 2, 3});
        FileHolder.setTone(app, tone);
        AlarmService s = Casa.service(Casa.ring(app, "{}"));
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(tone)), shadowOf(player(s)).getDataSource());
        FileHolder.clearTone(app);
        assertFalse(tone.exists());
        // Start id 2 marks this as a second start of the same running service.
        s.onStartCommand(Casa.ring(app, "{}"), 0, 2);
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), shadowOf(player(s)).getDataSource());

        // A tone that can't be played leaves nothing held and reports the error.
        Files.write(tone.toPath(), new byte[] {1, 2, 3});
        FileHolder.setTone(app, tone);
        // Makes preparing this data source throw, as an unplayable file would.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(tone)), new IOException("corrupt"));
        s.onStartCommand(Casa.ring(app, "{}").putExtra("command_id", "c5"), 0, 3);
        assertNull(player(s));
        // The wake lock taken for the ring is released on the failure path.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(AlarmScheduler.prefs(app).getBoolean("ringing", true));
        Casa.await(() -> Casa.posted("command_id=c5&status=error"));
    }
}
