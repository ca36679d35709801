/*
 * Stand-in for the lyrics service TrackInfo asks (a MediaWiki api.php, long shut down). It answers
 * api.php?action=query&prop=revisions&rvprop=content&format=xml&titles=Artist:Title from the lyrics
 * files of a folder, one per song, named "Artist - Title.txt" (underscores in the request stand for
 * spaces, case is ignored), in the XML shape LyricsHandler reads, and a missing page otherwise.
 * Run alone:  java stubs/LyricsServer.java <port> <folder of lyrics files>
 * and point the app at it with the setting lyrics.url=http://127.0.0.1:<port>/api.php
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class LyricsServer {

    private final HttpServer server;
    private final File folder;
    private final List<String> asked = new ArrayList<>();

    public LyricsServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api.php", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api.php";
    }

    /** The titles asked for, in order. */
    public synchronized List<String> asked() {
        return new ArrayList<>(asked);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String titles = "";
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("titles=")) titles = URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8);
        }
        synchronized (this) {
            asked.add(titles);
        }
        String wanted = titles.replace('_', ' ').replace(":", " - ") + ".txt";
        File[] files = folder.listFiles();
        String page = "<page title=\"" + escape(titles) + "\" missing=\"\" />";
        for (File file : files == null ? new File[0] : files) {
            if (file.getName().equalsIgnoreCase(wanted)) {
                String lyrics = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                page = "<page title=\"" + escape(titles) + "\"><revisions><rev xml:space=\"preserve\">"
                        + escape("<lyrics>" + lyrics + "</lyrics>") + "</rev></revisions></page>";
            }
        }
        byte[] body = ("<?xml version=\"1.0\"?><api><query><pages>" + page + "</pages></query></api>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Lyrics stand-in at " + new LyricsServer(Integer.parseInt(args[0]), new File(args[1])).url());
    }
}
