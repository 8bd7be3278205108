package com.cyvirix.android.portal.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's servers, which are not rebuilt: the remote API that WebService registers
 * the device with and the analytics endpoint that Analytics posts its events to. An HTTP server on a
 * free port of localhost that accepts each POST, keeps its path and JSON body, prints a line with
 * them and answers 200 with {}; nothing more. Starting it points the settings portal.api_url and
 * portal.events_url at its paths /api/ and /events/. The start command and the tests start it.
 */
public final class RemoteServers {
    public static final List<Post> posts = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    public static final class Post {
        public final String path;
        public final JSONObject body;

        Post(String path, JSONObject body) {
            this.path = path;
            this.body = body;
        }
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("Remote stand-in received POST " + path + " " + body);
                try {
                    posts.add(new Post(path, new JSONObject(body)));
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
        }
        // Each Robolectric sandbox has its own copy of this class: the settings point at this one's.
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("portal.api_url", address + "/api/");
        System.setProperty("portal.events_url", address + "/events/");
    }
}
