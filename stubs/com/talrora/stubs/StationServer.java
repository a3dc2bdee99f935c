/*
 * Stand-in for the Shoutcast station servers that the app's station lists name: a small HTTP
 * server on this machine. For any station name it serves /<name>.pls and /<name>.m3u, each
 * pointing at /<name> on itself, and /<name> answers a short audio/mpeg stream (silent MPEG
 * frames). / answers an HTML page.
 *
 * Start it with:  java stubs/com/talrora/stubs/StationServer.java [port]   (port 8000 by default)
 */
package com.talrora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StationServer {
    /** One MPEG-1 layer III frame, 128 kbit/s at 44.1 kHz, with empty audio data. */
    private static final int FRAME_BYTES = 417;
    private static final int FRAMES = 48;

    private StationServer() {
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StationServer::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String stream = "http://" + host + "/" + name.replaceFirst("\\.(pls|m3u)$", "");
        String station = stream.substring(stream.lastIndexOf('/') + 1);
        if (name.isEmpty()) {
            send(exchange, "text/html", text("<html><body><h1>Stations</h1><p>Ask for /&lt;name&gt;.pls or /&lt;name&gt;.m3u</p></body></html>"));
        } else if (name.endsWith(".pls")) {
            send(exchange, "audio/x-scpls", text("[playlist]\nNumberOfEntries=1\nFile1=" + stream
                    + "\nTitle1=" + station + "\nLength1=-1\nVersion=2\n"));
        } else if (name.endsWith(".m3u")) {
            send(exchange, "audio/x-mpegurl", text("#EXTM3U\n#EXTINF:-1," + station + "\n" + stream + "\n"));
        } else {
            // Sends a fixed 48-frame body with a Content-Length, whereas a live Shoutcast stream
            // keeps sending audio with no end.
            byte[] body = new byte[FRAME_BYTES * FRAMES];
            for (int i = 0; i < body.length; i += FRAME_BYTES) {
                body[i] = (byte) 0xFF;
                body[i + 1] = (byte) 0xFB;
                body[i + 2] = (byte) 0x90;
                body[i + 3] = (byte) 0x04;
            }
            send(exchange, "audio/mpeg", body);
        }
    }

    private static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        start(port);
        System.out.println("Station stand-in on http://localhost:" + port + "/");
    }
}
