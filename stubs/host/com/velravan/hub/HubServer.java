// Stand-in for the maker's hub server, which can't be had: a local HTTP server on 127.0.0.1 that
// takes the app's token update (a JSON POST of "uid" and "token") and keeps, per hub id, the last
// token it was sent. A request without an id is rejected with 400.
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

    /** Starts serving at once; port 0 picks a free one. */
    public HubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/tokens", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address for the app's hub_address setting. */
    public String address() {
        return "http://127.0.0.1:" + port() + "/tokens";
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
            Map<String, String> body = null;
            try (InputStreamReader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                body = new Gson().fromJson(in, Map.class);
            } catch (RuntimeException e) {
                // unreadable body: treated as one without an id
            }
            String uid = body != null ? body.get("uid") : null;
            status = 400;
            if (uid != null && !uid.isEmpty()) {
                synchronized (this) {
                    tokens.put(uid, body.get("token"));
                }
                status = 200;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
