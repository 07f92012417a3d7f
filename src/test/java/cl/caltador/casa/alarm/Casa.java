/*
 * Test helper that runs the CASA test server from stubs/CasaStub.java as a separate java process
 * and points Net at it. Per test, reset empties the server's folder. put writes the files the
 * server answers with, and posts reads what the app sent it. await, service, ring and find let
 * tests drive the app's background threads, start AlarmService and look up views by type and text.
 */
package cl.caltador.casa.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Runs the CASA stand-in from stubs/ for the tests, with its files in target/casa. */
final class Casa {
    /**
     * The server reads the answers that put writes and appends each posted form to posts.log here.
     */
    static final File DIR = new File("target/casa");
    /**
     * 0 means the server has not been started in this JVM yet.
     */
    private static int port;

    private Casa() {}

    /** Starts the stand-in once per test JVM, empties its folder and points the app at it. */
    static void reset() throws Exception {
        if (port == 0) {
            Files.createDirectories(DIR.toPath());
            // Arguments 0 and DIR are passed on the command line; the server's first output line
            // is read back as its port.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/CasaStub.java", "0", DIR.getPath()).redirectErrorStream(true).start();
            // The server process is destroyed when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
            port = Integer.parseInt(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().trim());
        }
        // Runs before every test, so files from an earlier test never answer this one.
        for (File f : DIR.listFiles()) f.delete();
        // Net reads this property on every request, so the app talks to the test server from here
        // on.
        System.setProperty("casa.url", "http://127.0.0.1:" + port + "/api");
    }

    static void put(String name, String json) throws Exception {
        Files.writeString(new File(DIR, name).toPath(), json, StandardCharsets.UTF_8);
    }

    /** Every form the stand-in has been posted, a line each. */
    static String posts() {
        // Before the first post there is no log file, and that reads as an empty string.
        try { return Files.readString(new File(DIR, "posts.log").toPath(), StandardCharsets.UTF_8); }
        catch (IOException e) { return ""; }
    }

    /** Idles the main looper until the app's own threads have made cond true, 10 s at most. */
    static void await(BooleanSupplier cond) throws Exception {
        // Polls every 20 ms and gives up after 10 s.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            // Runs main-looper work that the app's background threads have posted, such as UI
            // updates after a sync.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
        }
    }

    static boolean posted(String part) { return posts().contains(part); }

    static AlarmService service(Intent i) {
        // Start id 1 matches a service's first start.
        return Robolectric.buildService(AlarmService.class, i).create().startCommand(0, 1).get();
    }

    static Intent ring(Context c, String alarmJson) {
        return new Intent(c, AlarmService.class).setAction(AlarmService.ACTION_RING).putExtra("alarm_json", alarmJson);
    }

    /** The first view of the type whose text holds the given text (any text when null). */
    static <T extends View> T find(View v, Class<T> type, String text) {
        // When text is given the view is cast to TextView, so the type must be TextView or a
        // subclass such as Button or EditText. A null text matches the first view of the type.
        if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().contains(text))) return type.cast(v);
        // Searches depth-first in child order, so the first match in layout order wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
