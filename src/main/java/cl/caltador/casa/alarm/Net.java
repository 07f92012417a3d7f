/*
 * Sends HTTP requests to CASA with HttpURLConnection. get and post both build their connection
 * with open, which chooses the URL and sets timeouts. Both then go through read, which fails on
 * any non-2xx status and always disconnects. form and enc build the URL-encoded query strings and
 * bodies that these calls send.
 */
package cl.caltador.casa.alarm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Talks to CASA, the home server. Its base URL is the system property casa.url, read on every
 * request so a run can point the app at another server without a rebuild.
 */
public final class Net {
    /**
     * Used only when the casa.url property is unset.
     */
    private static final String DEFAULT_URL = "http://casa.local/api.php";
    private Net() {}

    /** GETs base?query and returns the answer's body as JSON. */
    public static JSONObject get(String query) throws Exception {
        // A body that is not a JSON object makes the constructor throw, just as an HTTP error
        // does.
        return new JSONObject(read(open(query)));
    }

    /** POSTs a form built with form(); throws like get on a failed or non-2xx answer. */
    public static void post(String form) throws Exception {
        // The empty query makes open use the bare base URL, with no "?".
        HttpURLConnection con = open("");
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body must be fully written before read asks for the response code;
        // try-with-resources closes the stream first.
        try (OutputStream out = con.getOutputStream()) { out.write(form.getBytes(StandardCharsets.UTF_8)); }
        // Only the status check matters here; the body that is read is thrown away.
        read(con);
    }

    /** Joins key, value pairs as k1=v1&k2=v2, each part URL encoded. */
    public static String form(String... kv) {
        StringBuilder sb = new StringBuilder();
        // A trailing key without a value is dropped, because the loop needs i + 1 inside the
        // array.
        for (int i = 0; i + 1 < kv.length; i += 2) {
            // The & goes only between pairs, never before the first.
            if (sb.length() > 0) sb.append('&');
            // Example: ("label", "Hora de ir", "x", "ñ&") gives label=Hora+de+ir&x=%C3%B1%26.
            sb.append(enc(kv[i])).append('=').append(enc(kv[i + 1]));
        }
        return sb.toString();
    }

    public static String enc(String s) {
        // The charset name form, because the Charset overload exists only from API 33.
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (UnsupportedEncodingException e) { throw new IllegalStateException(e); }
    }

    private static HttpURLConnection open(String query) throws Exception {
        String base = System.getProperty("casa.url", DEFAULT_URL);
        // The property is read on each call, so a change takes effect on the next request.
        HttpURLConnection con = (HttpURLConnection) new URL(query.isEmpty() ? base : base + "?" + query).openConnection();
        // Short timeouts, so a missing server fails a sync or a tick instead of blocking the io thread.
        con.setConnectTimeout(8000);
        con.setReadTimeout(15000);
        return con;
    }

    private static String read(HttpURLConnection con) throws Exception {
        try {
            int code = con.getResponseCode();
            // A status such as 404 or 500 throws with its code before any body is read.
            if (code < 200 || code > 299) throw new Exception("CASA respondió HTTP " + code);
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
                // The whole body is collected first and decoded as UTF-8 only at the end, so
                // multibyte characters split across 4096-byte reads stay intact.
                return buf.toString("UTF-8");
            }
        } finally {
            // Runs on success and on every throw, so no connection is left open.
            con.disconnect();
        }
    }
}
