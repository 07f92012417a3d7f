/*
 * STAND-IN for CASA, the home server that feeds and commands the alarm app. It is not CASA: it
 * serves what a person or a test puts in a folder, so the app's sync, commands and posts can run.
 *
 * Run: java stubs/CasaStub.java [port] [folder]    (port 0 picks a free one; the port is printed)
 * Then point the app at http://127.0.0.1:PORT/api with the system property casa.url.
 *
 * In the folder:
 *   profile.json   served for GET action=device_profile; {"alarms": []} when absent.
 *   command.json   the pending remote command, e.g. {"id": "c1", "action": "ring", "label": "Arriba"},
 *                  served as remote_command for GET action=device_runtime.
 *   posts.log      every POST body (heartbeat, ack_command) appended as one line.
 * An ack_command whose command_id is the pending command's id deletes command.json.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CasaStub {
    private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]*)\"");
    private static Path dir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        dir = Path.of(args.length > 1 ? args[1] : "casa-data");
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CasaStub::handle);
        server.start();
        System.out.println(server.getAddress().getPort());
        System.out.flush();
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        String body;
        int code = 200;
        if ("POST".equals(ex.getRequestMethod())) {
            String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Files.writeString(dir.resolve("posts.log"), form + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            Map<String, String> f = params(form);
            String pending = read("command.json");
            Matcher m = ID.matcher(pending == null ? "" : pending);
            if ("ack_command".equals(f.get("action")) && m.find() && m.group(1).equals(f.get("command_id"))) {
                Files.deleteIfExists(dir.resolve("command.json"));
            }
            body = "{\"ok\":true}";
        } else {
            String action = params(ex.getRequestURI().getRawQuery()).get("action");
            if ("device_profile".equals(action)) {
                String p = read("profile.json");
                body = p == null ? "{\"alarms\":[]}" : p;
            } else if ("device_runtime".equals(action)) {
                String c = read("command.json");
                body = c == null ? "{}" : "{\"remote_command\":" + c + "}";
            } else {
                code = 404;
                body = "{\"error\":\"unknown action\"}";
            }
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }

    private static String read(String name) throws IOException {
        Path p = dir.resolve(name);
        return Files.exists(p) ? Files.readString(p, StandardCharsets.UTF_8) : null;
    }

    private static Map<String, String> params(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
