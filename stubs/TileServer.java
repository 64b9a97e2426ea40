/*
 * Stand-in for the map's tile server, which cannot be reached here: a plain tile server on the
 * JDK's built-in HTTP server. GET /{z}/{x}/{y}.png answers a small plain 256-pixel PNG (a light
 * fill with a darker edge, so tile borders show) with an ETag; a matching If-None-Match gets 304.
 * Start: java stubs/TileServer.java [port, default 8081]
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class TileServer {
    private static final Pattern TILE = Pattern.compile("/(\\d{1,2})/(\\d{1,7})/(\\d{1,7})\\.png");

    public static HttpServer start(int port) throws IOException {
        // Every tile is the same picture, so it is drawn and encoded once.
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xC9D3CF)); g.fillRect(0, 0, 256, 256);
        g.setColor(new Color(0xF2EFE6)); g.fillRect(1, 1, 254, 254);
        g.dispose();
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        ImageIO.write(image, "png", encoded);
        byte[] png = encoded.toByteArray();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            Matcher tile = TILE.matcher(exchange.getRequestURI().getPath());
            byte[] body = new byte[0];
            if (!tile.matches()) exchange.sendResponseHeaders(404, -1);
            else {
                String etag = "\"" + tile.group(1) + "-" + tile.group(2) + "-" + tile.group(3) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) exchange.sendResponseHeaders(304, -1);
                else {
                    body = png;
                    exchange.getResponseHeaders().set("Content-Type", "image/png");
                    exchange.sendResponseHeaders(200, body.length);
                }
            }
            try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
        System.out.println("TileServer on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
