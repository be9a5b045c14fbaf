// Stand-in for the maker's hub server, which can't be had: a local HTTP server on 127.0.0.1 that
// takes the app's token update (a JSON POST of "uid" and "token") and keeps, per hub id, the last
// token it was sent.
package com.velravan.hub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class HubServer {

    private final HttpServer server;
    private final Map<String, String> tokens = new LinkedHashMap<>();

    /** Starts serving at once. */
    public HubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tokens", this::handle);
        server.start();
    }

    /** A copy of what the hub holds: hub id to push token. */
    public synchronized Map<String, String> tokens() {
        return new LinkedHashMap<>(tokens);
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange exchange) throws IOException {
        int status = 405;
        if ("POST".equals(exchange.getRequestMethod())) {
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                Map<String, String> body = new Gson().fromJson(in, Map.class);
                synchronized (this) {
                    tokens.put(body.get("uid"), body.get("token"));
                }
            }
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
