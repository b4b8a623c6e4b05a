/*
 * Stand-in for the SDK maker's keymap server, which can't be had here. It serves one keymap file:
 * GET /time answers {"controllerKeyMapTime": MS} with the file's own "time", read at each request,
 * and GET /keymap answers the file itself. Start it with a port and a file:
 *   java stubs/com/brisato/server/KeymapServer.java 8765 keymap.json
 */
package com.brisato.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class KeymapServer {
    private static final Pattern TIME = Pattern.compile("\"time\"\\s*:\\s*(\\d+)");

    private final HttpServer server;

    public KeymapServer(int port, Path keymapFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/time", exchange -> {
            Matcher matcher = TIME.matcher(new String(Files.readAllBytes(keymapFile), StandardCharsets.UTF_8));
            String time = matcher.find() ? matcher.group(1) : "-1";
            send(exchange, ("{\"controllerKeyMapTime\": " + time + "}").getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/keymap", exchange -> send(exchange, Files.readAllBytes(keymapFile)));
        server.start();
    }

    /** The port it listens on, for a server started on port 0. */
    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        KeymapServer server = new KeymapServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("keymap server on http://127.0.0.1:" + server.getPort() + "/ serving " + args[1]);
    }
}
