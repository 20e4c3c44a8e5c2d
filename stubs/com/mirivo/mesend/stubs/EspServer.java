package com.mirivo.mesend.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the event's ESP web API, a server that can't be had here: an HTTP server on
 * loopback that takes the POST of a JSON array of punches (fn, gi, pw, ch, cp, tm), checks the
 * event id and password it was started with, records each punch it accepts and answers 200 with
 * what it recorded; a wrong event id or password gets 401, a body it can't read 400.
 */
public class EspServer {
    public final List<JSONObject> punches = new CopyOnWriteArrayList<>();
    private final HttpServer server;
    private final String eventId;
    private final String password;

    /** Listens on 127.0.0.1 at the port, or any free port for 0. */
    public EspServer(int port, String eventId, String password) throws IOException {
        this.eventId = eventId;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/esp/api/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/esp/api/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            JSONArray body = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            List<JSONObject> got = new ArrayList<>();
            for (int i = 0; i < body.length(); i++) {
                JSONObject p = body.getJSONObject(i);
                for (String key : new String[]{"fn", "ch", "cp", "tm"}) p.getString(key);
                if (!p.getString("gi").equals(eventId) || !p.getString("pw").equals(password)) status = 401;
                got.add(p);
            }
            if (status == 200) {
                punches.addAll(got);
                reply = new JSONObject().put("recorded", new JSONArray(got)).put("total", punches.size()).toString();
            } else reply = new JSONObject().put("error", "wrong event or password").toString();
        } catch (JSONException e) {
            status = 400;
            reply = "{\"error\":\"unreadable body\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
