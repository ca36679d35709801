/*
 * Stand-in for Last.fm's Audioscrobbler submissions service (protocol 1.2.1), which can't be reached
 * from here. The handshake checks the token against the users it is given and opens a session;
 * now-playing notifications and submissions are recorded per user and can be read back
 * (GET /log?u=<user>, a line each); a session it doesn't know answers BADSESSION.
 * Run alone:  java stubs/AudioScrobblerServer.java <port> <user>:<password> [<user>:<password>...]
 * and point the app at it with the setting audioscrobbler.url=http://127.0.0.1:<port>/
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AudioScrobblerServer {

    private final HttpServer server;
    private final Map<String, String> passwords;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, List<String>> log = new ConcurrentHashMap<>();

    public AudioScrobblerServer(int port, Map<String, String> passwords) throws IOException {
        this.passwords = passwords;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handshake);
        server.createContext("/np", exchange -> record(exchange, false));
        server.createContext("/submit", exchange -> record(exchange, true));
        server.createContext("/log", exchange -> reply(exchange,
                String.join("\n", log(form(exchange.getRequestURI().getRawQuery()).get("u")))));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What reached the service for the user: "nowplaying|artist|title|album|seconds" or "scrobble|artist|title|album|start". */
    public List<String> log(String user) {
        return new ArrayList<>(log.getOrDefault(user, List.of()));
    }

    /** Drops every session, as the service does when one expires. */
    public void forgetSessions() {
        sessions.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private void handshake(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        if (!"true".equals(query.get("hs"))) {
            reply(exchange, "FAILED Not a handshake");
            return;
        }
        String user = query.get("u"), password = passwords.get(user);
        if (password == null || !md5(md5(password) + query.get("t")).equals(query.get("a"))) {
            reply(exchange, "BADAUTH");
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user);
        reply(exchange, "OK\n" + session + "\n" + url() + "np\n" + url() + "submit");
    }

    private void record(HttpExchange exchange, boolean submission) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = sessions.get(form.getOrDefault("s", ""));
        if (user == null) {
            reply(exchange, "BADSESSION");
            return;
        }
        List<String> lines = log.computeIfAbsent(user, u -> new ArrayList<>());
        if (!submission) {
            lines.add(String.join("|", "nowplaying", form.get("a"), form.get("t"), form.get("b"), form.get("l")));
        }
        for (int i = 0; submission && form.containsKey("a[" + i + "]"); i++) {
            lines.add(String.join("|", "scrobble", form.get("a[" + i + "]"), form.get("t[" + i + "]"),
                    form.get("b[" + i + "]"), form.get("i[" + i + "]")));
        }
        lines.forEach(line -> System.out.println(user + " " + line));
        // Answers OK whenever the session is known, even if fields are missing; a missing field is
        // logged as null. The real service answers FAILED with a reason for a malformed request.
        reply(exchange, "OK");
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        System.out.println("Audioscrobbler stand-in at " + new AudioScrobblerServer(Integer.parseInt(args[0]), users).url());
    }
}
