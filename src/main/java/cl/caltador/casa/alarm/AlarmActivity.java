/*
 * Shows the ringing screen for the alarm stored under active_alarm_json and stops that ring only
 * after a random sum is answered right. Each call to buildUi reloads the stored alarm, picks a new
 * sum and rebuilds the views; onCreate and onNewIntent both call it. A right answer acks the
 * command and asks AlarmService to stop. Snooze re-arms the same alarm with a higher snoozed
 * count, then stops the ring. The receiver is registered in onCreate and removed in onDestroy, and
 * closes the screen whenever the service says the ring ended.
 */
package cl.caltador.casa.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Random;

import org.json.JSONObject;

/**
 * The ringing screen. The ring stops only when the sum is answered right; while the alarm's
 * snoozes so far are below max_snooze it can also be snoozed.
 */
public class AlarmActivity extends Activity {
    /**
     * Gives new operands on every build, so each rebuild of the screen asks a different sum.
     */
    private final Random random = new Random();
    /**
     * setPadding takes pixels, so this padding is not scaled by screen density.
     */
    private final int pad = 24;
    /**
     * Reloaded on every build; when nothing is stored it is an empty object, so every opt call
     * below falls back to its default.
     */
    private JSONObject alarm;
    /**
     * Replaced on every rebuild, so after onNewIntent only the answer to the new sum is accepted.
     */
    private int expected;
    private TextView message;

    /** The service sends ACTION_STOP_UI whenever the ring stops, from here or from anywhere else. */
    private final BroadcastReceiver stopUi = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) { finish(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(buildUi());
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from inside the app.
        ContextCompat.registerReceiver(this, stopUi, new IntentFilter(AlarmService.ACTION_STOP_UI),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /** A new ring that replaces the old one reuses this screen (SINGLE_TOP), so the UI is rebuilt. */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // A new intent does not run onCreate again, so without this rebuild the screen would keep
        // the old alarm's label and old sum.
        setContentView(buildUi());
    }

    @Override protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(stopUi);
        super.onDestroy();
    }

    private View buildUi() {
        alarm = AlarmScheduler.stored(this, "active_alarm_json");
        // Each operand is 1 to 9, so the answer is 2 to 18; for example 4 and 7 give 11.
        int x = 1 + random.nextInt(9), y = 1 + random.nextInt(9);
        expected = x + y;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(17, 24, 39));

        root.addView(MainActivity.txt(this, "⏰ " + alarm.optString("label", "Hora de levantarse"), 30, true));
        root.addView(MainActivity.txt(this, "Para detener la alarma, ¿cuánto es " + x + " + " + y + "?", 20, false));
        EditText answer = new EditText(this);
        answer.setInputType(InputType.TYPE_CLASS_NUMBER);
        answer.setTextColor(Color.WHITE); answer.setTextSize(28);
        root.addView(answer);
        message = MainActivity.txt(this, "", 16, true);
        root.addView(message);
        // Trimming lets an answer typed as " 11 " match.
        root.addView(MainActivity.btn(this, "Detener", v -> check(answer.getText().toString().trim())));
        int snoozed = alarm.optInt("snoozed", 0);
        int minutes = alarm.optInt("snooze_minutes", 0);
        // A missing max_snooze counts as 0, so no snooze button is shown. With snoozed 0 and
        // max_snooze 1 the button shows; after one snooze, snoozed becomes 1 and it is hidden.
        if (snoozed < alarm.optInt("max_snooze", 0)) {
            // The lambda keeps the counts read at build time.
            root.addView(MainActivity.btn(this, "😴 Posponer " + minutes + " min", v -> snooze(snoozed, minutes)));
        }
        return root;
    }

    private void check(String given) {
        // The comparison is on text, so "011" does not match an expected 11.
        if (!given.equals(String.valueOf(expected))) {
            // An empty field gets a prompt, and any other wrong text gets the retry message.
            message.setText(given.isEmpty() ? "Escribe la respuesta" : "Respuesta incorrecta, intenta otra vez");
            return;
        }
        // ackStatic sends nothing for a local ring, whose command id is empty.
        AlarmService.ackStatic(this, AlarmScheduler.prefs(this).getString("active_command_id", ""),
                "stopped", "Detenida con el desafío");
        AlarmService.requestStop(this, "challenge_ok");
        finish();
    }

    /** The same alarm rings again, one snooze later, through AlarmScheduler's own arming. */
    private void snooze(int snoozed, int minutes) {
        try {
            // put changes the stored alarm and returns it, so the next ring's extra carries
            // snoozed + 1. The 60000L keeps minutes * 60000 in long arithmetic; 5 minutes gives
            // 300000 ms.
            AlarmScheduler.schedule(this, AlarmScheduler.SNOOZE_CODE, alarm.put("snoozed", snoozed + 1),
                    System.currentTimeMillis() + minutes * 60000L);
        } catch (Exception ignored) {}
        // The current ring stops even when arming the snooze threw.
        AlarmService.requestStop(this, "snooze");
        finish();
    }
}
