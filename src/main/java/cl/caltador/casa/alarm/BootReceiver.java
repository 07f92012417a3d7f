/*
 * Reacts to any broadcast it receives by rebuilding the alarm schedule and then starting
 * AlarmService, falling back to a plain start if the foreground start throws.
 */
package cl.caltador.casa.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        AlarmScheduler.scheduleAll(context);
        Intent s = new Intent(context, AlarmService.class).setAction(AlarmService.ACTION_START);
        try {
            context.startForegroundService(s);
        } catch (Exception ignored) {
            try { context.startService(s); } catch (Exception ignored2) {}
        }
    }
}
