/*
 * A foreground Android service that keeps a polling loop alive and, when asked to ring, plays a
 * looping alarm sound at full alarm volume, vibrates, holds a partial wake lock and posts a
 * full-screen notification that opens AlarmActivity. Every 20 seconds a main-thread runnable hands
 * one job to a single background thread. That job refreshes the schedule from the server at most
 * every two minutes, checks for a remote ring or stop command and sends a heartbeat. Remote
 * commands are posted back to the main thread, acknowledged to the server, and skipped once their
 * id matches the last acknowledged one.
 */
package cl.caltador.casa.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Servicio en primer plano: reproduce el sonido de la alarma en bucle, vibra,
 * muestra una notificación de pantalla completa y atiende la sincronización
 * y los comandos remotos de CASA.
 */
public class AlarmService extends Service {
    /**
     * onStartCommand takes no action of its own for ACTION_START, so it only creates or keeps the
     * service; it is also the action assumed for a null intent.
     */
    public static final String ACTION_START = "iota.START";
    public static final String ACTION_RING = "iota.RING";
    public static final String ACTION_STOP = "iota.STOP";
    /**
     * stopAlarm broadcasts this action, limited to this app's package, for any of its receivers
     * listening for the end of a ring.
     */
    public static final String ACTION_STOP_UI = "cl.caltador.casa.alarm.STOP_UI";

    /**
     * The two ids keep the persistent service notification apart from the ringing one, so
     * stopAlarm can cancel the alarm notification without removing the foreground notification.
     */
    private static final int SERVICE_ID = 31001;
    private static final int ALARM_ID = 31002;

    /**
     * Runs this service's network jobs one at a time, in the order submitted, so sync, poll,
     * heartbeat and acks never overlap with each other.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Drives the 20-second loop and brings remote commands back onto the main thread.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private PowerManager.WakeLock wake;
    private boolean ringing = false;
    /**
     * -1 means there is no saved volume to restore; 0 or above is the alarm-stream volume from
     * before ringing started.
     */
    private int oldAlarmVolume = -1;
    /**
     * Holds the id of the server command that started the current ring, and is empty for local
     * rings such as the test alarm; acks use it.
     */
    private String activeCommandId = "";
    private String activeAlarmId = "";
    /**
     * Wall-clock time of the last successful refresh; starting at 0 makes the first tick refresh
     * at once.
     */
    private long lastSync = 0L;

    @Override public void onCreate() {
        super.onCreate();
        // The "engine" channel must exist before startForeground posts a notification on it.
        createChannels();
        startForeground(SERVICE_ID, serviceNotification("Motor de alarmas activo"));
        // The runnable reposts itself, so this single post keeps the loop running until onDestroy
        // removes it.
        h.post(loop);
    }

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        // The system delivers a null intent when it recreates a sticky service, and that case is
        // treated as a plain start.
        String action = i == null ? ACTION_START : i.getAction();
        // The alarm travels as a JSON string; a missing command_id becomes an empty active command
        // id, so nothing is acknowledged.
        if (ACTION_RING.equals(action)) ringFromJson(i.getStringExtra("alarm_json"), i.getStringExtra("command_id"));
        else if (ACTION_STOP.equals(action)) stopAlarm("local_stop");
        return START_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onDestroy() {
        // The loop is removed first so no new tick is posted; shutdownNow then drops any queued
        // network jobs, including pending acks.
        h.removeCallbacks(loop);
        stopAlarm("service_destroy");
        io.shutdownNow();
        super.onDestroy();
    }

    private final Runnable loop = new Runnable() {
        @Override public void run() {
            io.execute(() -> {
                try {
                    long now = System.currentTimeMillis();
                    // 120000 ms is two minutes, so with 20-second ticks a refresh happens about
                    // every sixth tick. lastSync changes only after refreshFromServer returns, so
                    // a failed refresh is retried on the next tick. Its exception also skips that
                    // tick's poll and heartbeat.
                    if (now - lastSync > 120000L) {
                        AlarmScheduler.refreshFromServer(AlarmService.this);
                        lastSync = now;
                    }
                    pollRemote();
                    heartbeat();
                } catch (Exception ignored) {}
            });
            // The loop is rescheduled right after the job is handed off, without waiting for it,
            // so jobs line up on the single io thread.
            h.postDelayed(this, 20000L);
        }
    };

    private void pollRemote() throws Exception {
        // The runtime reply may carry one remote_command; a missing command, one without an id, or
        // one already acknowledged is ignored.
        JSONObject json = Net.get("action=device_runtime&profile=" + Net.enc(BuildConfig.PROFILE));
        JSONObject cmd = json.optJSONObject("remote_command");
        if (cmd == null) return;
        String id = cmd.optString("id", "");
        if (id.isEmpty()) return;
        // last_command_id is written only after an ack post succeeds.
        String last = AlarmScheduler.prefs(this).getString("last_command_id", "");
        if (id.equals(last)) return;
        String action = cmd.optString("action", "");
        if ("ring".equals(action)) {
            // A remote ring builds its own alarm with a "remote-" id prefix, the QR-math challenge
            // and no snoozing; for example, command "c7" becomes alarm "remote-c7" and is
            // acknowledged as "c7".
            JSONObject a = new JSONObject()
                    .put("id", "remote-" + id)
                    .put("label", cmd.optString("label", "Despertar ahora"))
                    .put("challenge", "qr_math")
                    .put("max_snooze", 0)
                    .put("snooze_minutes", 0)
                    .put("remote", true);
            // Posted to the main thread because ringFromJson drives MediaPlayer, notifications and
            // an activity launch; passing the id makes it send the "ringing" ack.
            h.post(() -> ringFromJson(a.toString(), id));
        } else if ("stop".equals(action)) {
            // Stop is acknowledged right after the teardown; actions other than ring and stop get
            // no ack.
            h.post(() -> { stopAlarm("remote_stop"); ack(id, "stopped", "Detenida desde CASA"); });
        }
    }

    private void heartbeat() {
        try {
            // Reports state on each tick, with armed always "1"; errors are swallowed so that a
            // failed post leaves the loop running.
            Net.post(Net.form("action", "heartbeat", "profile", BuildConfig.PROFILE,
                    "armed", "1", "ringing", ringing ? "1" : "0", "mode", "native_service",
                    "app_version", BuildConfig.VERSION_NAME,
                    "last_command_id", AlarmScheduler.prefs(this).getString("last_command_id", "")));
        } catch (Exception ignored) {}
    }

    private void ringFromJson(String alarmJson, String commandId) {
        try {
            // Null or empty JSON gives an empty alarm, so the id is empty and the notification
            // falls back to its default label.
            JSONObject a = alarmJson == null || alarmJson.isEmpty() ? new JSONObject() : new JSONObject(alarmJson);
            // Stopping an ongoing ring first releases the old player and wake lock and restores
            // the volume before the fields are overwritten.
            if (ringing) stopAlarm("replace");
            activeCommandId = commandId == null ? "" : commandId;
            activeAlarmId = a.optString("id", "");
            ringing = true;
            // The persisted flag is what MainActivity reads for its status line, and stopAlarm
            // removes these keys.
            AlarmScheduler.prefs(this).edit().putBoolean("ringing", true)
                    .putString("active_alarm_json", a.toString())
                    .putString("active_command_id", activeCommandId).apply();

            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "IOTA:AlarmRing");
            // 30 * 60 * 1000 = 1,800,000 ms, so the lock releases itself after 30 minutes even if
            // nothing stops the alarm.
            wake.acquire(30 * 60 * 1000L);

            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            // The old volume is saved before the stream is forced to its maximum; stopAlarm
            // restores it and resets the field to -1.
            oldAlarmVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);

            File tone = FileHolder.getTone(this);
            // The source is chosen in this order: the custom tone file if getTone found one, then
            // the system default alarm, then the default alarm alert setting.
            Uri uri = tone != null ? Uri.fromFile(tone) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = Settings.System.DEFAULT_ALARM_ALERT_URI;

            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, uri);
            player.setLooping(true);
            // prepare() is synchronous; an unreadable source throws here and the catch block tears
            // everything down.
            player.prepare();
            player.start();

            // Timings alternate off and on, starting with off: 0 off, 700 on, 250 off, 700 on, 250
            // off, 1200 on, a 3100 ms cycle. Repeat index 0 restarts the pattern until it is
            // cancelled.
            long[] pattern = new long[] {0, 700, 250, 700, 250, 1200};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vm.getDefaultVibrator().vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.vibrate(pattern, 0);
            }

            showAlarmNotification(a);
            launchAlarmUi();
            AlarmScheduler.scheduleAll(this);
            // Only rings started by a server command carry an id, so local rings send no ack.
            if (!activeCommandId.isEmpty()) ack(activeCommandId, "ringing", "APK nativa sonando");
        } catch (Exception e) {
            // Releases whatever was taken before the failure: player, wake lock, volume, flag.
            stopAlarm("error");
            // ack returns at once when no command id is set; otherwise the server receives the
            // exception class and its message.
            ack(activeCommandId, "error", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    private void launchAlarmUi() {
        try {
            // NEW_TASK is needed to start an activity from a service; CLEAR_TOP with SINGLE_TOP
            // reuses an alarm screen that is already on top instead of stacking another.
            Intent i = new Intent(this, AlarmActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
        } catch (Exception ignored) {}
    }

    /**
     * Each resource is released only if held, and the player, vibrator and volume steps swallow
     * their own errors, so this can run when nothing is ringing, as it does from onDestroy.
     */
    public void stopAlarm(String reason) {
        if (player != null) {
            try { player.stop(); } catch (Exception ignored) {}
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vm = (VibratorManager) getSystemService(VIBRATOR_MANAGER_SERVICE);
                vm.getDefaultVibrator().cancel();
            } else {
                Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                v.cancel();
            }
        } catch (Exception ignored) {}
        // Releasing a lock that is no longer held, for example after its 30-minute timeout, would
        // throw, so isHeld is checked first.
        if (wake != null && wake.isHeld()) wake.release();
        wake = null;
        if (oldAlarmVolume >= 0) {
            try {
                AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_ALARM, oldAlarmVolume, 0);
            } catch (Exception ignored) {}
            oldAlarmVolume = -1;
        }
        ringing = false;
        AlarmScheduler.prefs(this).edit().putBoolean("ringing", false)
                .remove("active_alarm_json").remove("active_command_id").apply();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(ALARM_ID);
        // setPackage keeps the broadcast inside this app.
        sendBroadcast(new Intent(ACTION_STOP_UI).setPackage(getPackageName()));
    }

    /**
     * Lets other components stop the alarm through the ACTION_STOP path; if the foreground start
     * throws, a plain start is tried, and failures of both are dropped.
     */
    public static void requestStop(Context c, String reason) {
        Intent i = new Intent(c, AlarmService.class).setAction(ACTION_STOP);
        i.putExtra("reason", reason);
        try {
            c.startForegroundService(i);
        } catch (Exception e) {
            try { c.startService(i); } catch (Exception ignored) {}
        }
    }

    /**
     * Sends the same request as ack for callers without a service instance. It uses a one-shot
     * thread, and shutdown still lets the submitted task finish before that thread ends.
     */
    public static void ackStatic(Context c, String commandId, String status, String detail) {
        if (commandId == null || commandId.isEmpty()) return;
        ExecutorService ex = Executors.newSingleThreadExecutor();
        ex.execute(() -> {
            try {
                Net.post(Net.form("action", "ack_command", "profile", BuildConfig.PROFILE,
                        "command_id", commandId, "status", status, "detail", detail));
                AlarmScheduler.prefs(c).edit().putString("last_command_id", commandId).apply();
            } catch (Exception ignored) {}
        });
        ex.shutdown();
    }

    /**
     * The ack is queued on io behind any running network job, and the id becomes last_command_id
     * only when the post succeeds.
     */
    private void ack(String commandId, String status, String detail) {
        if (commandId == null || commandId.isEmpty()) return;
        io.execute(() -> {
            try {
                Net.post(Net.form("action", "ack_command", "profile", BuildConfig.PROFILE,
                        "command_id", commandId, "status", status, "detail", detail));
                AlarmScheduler.prefs(this).edit().putString("last_command_id", commandId).apply();
            } catch (Exception ignored) {}
        });
    }

    /**
     * This is the ongoing notification that foreground status requires; setOnlyAlertOnce keeps
     * later updates silent.
     */
    private Notification serviceNotification(String text) {
        return new NotificationCompat.Builder(this, "engine")
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle(BuildConfig.CHILD_NAME + " · Alarmas activas")
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    private void showAlarmNotification(JSONObject a) {
        Intent open = new Intent(this, AlarmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The distinct request codes 41001 and 41002 keep the open and stop PendingIntents from
        // replacing each other.
        PendingIntent full = PendingIntent.getActivity(this, 41001, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stop = new Intent(this, AlarmService.class).setAction(ACTION_STOP);
        PendingIntent stopPi = PendingIntent.getService(this, 41002, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification n = new NotificationCompat.Builder(this, "alarm")
                .setSmallIcon(R.drawable.ic_alarm)
                .setContentTitle("⏰ " + BuildConfig.CHILD_NAME)
                .setContentText(a.optString("label", "Hora de levantarse"))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)
                .setAutoCancel(false)
                .setFullScreenIntent(full, true)
                .setContentIntent(full)
                .addAction(0, "Detener", stopPi)
                .build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.notify(ALARM_ID, n);
    }

    private void createChannels() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel engine = new NotificationChannel("engine", "Motor de alarmas", NotificationManager.IMPORTANCE_LOW);
        engine.setDescription("Mantiene CASA Alarmas disponible para sincronización y control remoto");
        nm.createNotificationChannel(engine);
        // High importance is what lets the alarm notification pop up and use its full-screen
        // intent; public visibility shows its content on the lock screen.
        NotificationChannel alarm = new NotificationChannel("alarm", "Alarmas", NotificationManager.IMPORTANCE_HIGH);
        alarm.setDescription("Alarmas de despertar");
        alarm.enableVibration(true);
        alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        alarm.setSound(null, null); // el sonido se controla desde MediaPlayer con USAGE_ALARM
        nm.createNotificationChannel(alarm);
    }
}
