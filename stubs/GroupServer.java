/*
 * Stand-in for the group's server, which cannot be had here: a small working replacement on the
 * JDK's built-in HTTP server, for runs and tests on this machine.
 *   POST /gruppen-fahrten.php  takes a ride snapshot (JSON) with the group code in X-Nordweg-Group
 *                              and keeps the newest seq per ride in <folder>/<group>/rides/<id>.json
 *   GET  /gruppen-audio.php    without file: the .mp3 names in <folder>/<group>/audio as a JSON
 *                              array; with file=<name>: that file's bytes
 * A missing or invalid group code is refused with 403.
 * Start: java stubs/GroupServer.java [port, default 8080] [folder, default stub-data]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class GroupServer {
    private static final Pattern ID = Pattern.compile("\"id\":\"([A-Za-z0-9-]{1,64})\""), SEQ = Pattern.compile("\"seq\":(\\d+)");

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/gruppen-fahrten.php", exchange -> {
            Path group = group(exchange, folder);
            if (group == null) return;
            if (!"POST".equals(exchange.getRequestMethod())) { answer(exchange, 405, "text/plain", "POST only".getBytes()); return; }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher id = ID.matcher(body), seq = SEQ.matcher(body);
            if (!id.find() || !seq.find()) { answer(exchange, 400, "text/plain", "id and seq needed".getBytes()); return; }
            Path ride = group.resolve("rides").resolve(id.group(1) + ".json");
            synchronized (GroupServer.class) {
                Files.createDirectories(ride.getParent());
                Matcher kept = Files.exists(ride) ? SEQ.matcher(Files.readString(ride)) : null;
                if (kept == null || !kept.find() || Long.parseLong(kept.group(1)) <= Long.parseLong(seq.group(1))) Files.writeString(ride, body);
            }
            answer(exchange, 200, "application/json", "{\"ok\":true}".getBytes());
        });
        server.createContext("/gruppen-audio.php", exchange -> {
            Path group = group(exchange, folder);
            if (group == null) return;
            Path audio = group.resolve("audio");
            String file = null, query = exchange.getRequestURI().getRawQuery();
            if (query != null) for (String pair : query.split("&"))
                if (pair.startsWith("file=")) file = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            if (file == null) {
                String list;
                try (Stream<Path> files = Files.isDirectory(audio) ? Files.list(audio) : Stream.empty()) {
                    list = files.map(p -> p.getFileName().toString()).filter(n -> n.toLowerCase().endsWith(".mp3")).sorted()
                        .map(n -> "\"" + n.replace("\\", "\\\\").replace("\"", "\\\"") + "\"").collect(Collectors.joining(",", "[", "]"));
                }
                answer(exchange, 200, "application/json", list.getBytes(StandardCharsets.UTF_8));
            } else if (file.contains("/") || file.contains("\\") || !Files.isRegularFile(audio.resolve(file))) {
                answer(exchange, 404, "text/plain", "no such file".getBytes());
            } else answer(exchange, 200, "audio/mpeg", Files.readAllBytes(audio.resolve(file)));
        });
        server.start();
        return server;
    }

    /**
     * The group's folder, or null after refusing a missing or invalid group code.
     */
    private static Path group(HttpExchange exchange, Path folder) throws IOException {
        String group = exchange.getRequestHeaders().getFirst("X-Nordweg-Group");
        if (group != null && group.matches("[A-Za-z0-9_-]{6,64}")) return folder.resolve(group);
        exchange.getRequestBody().readAllBytes();
        answer(exchange, 403, "text/plain", "invalid group".getBytes());
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, Path.of(args.length > 1 ? args[1] : "stub-data"));
        System.out.println("GroupServer on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
