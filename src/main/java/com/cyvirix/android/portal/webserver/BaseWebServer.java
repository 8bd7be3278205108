/*
 * Owns one listening socket on a fixed port and the threads that serve it. start binds the socket
 * and launches the accept thread, whose request threads call handleRequest. stop closes the
 * listener, waits for the accept loop to end, then closes every tracked client socket. Subclasses
 * override handleRequest; the base version answers everything with a 404 JSON error.
 */
package com.cyvirix.android.portal.webserver;

import android.os.Handler;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.substruct.track.Errors;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseWebServer {
    public final int port = 20808;
    ServerSocket serverSocket;
    /**
     * Request threads post their final join here, so it runs on the main looper.
     */
    final Handler handler = new Handler(PortalApplication.context.getMainLooper());
    final Set<RequestThread> requestThreads = Collections.synchronizedSet(new HashSet<RequestThread>());
    private Thread acceptThread;

    protected Response handleRequest(Request request) throws IOException, JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("error", "not_found");
        return new Response(404, jsonObject);
    }

    public final synchronized void start() throws IOException {
        // stop leaves serverSocket set, so start succeeds at most once per instance.
        if (serverSocket != null) throw new RuntimeException("Server already started");
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        acceptThread = new Thread(new AcceptConnectionsRunnable(this));
        acceptThread.setDaemon(true);
        acceptThread.setName("web-server");
        acceptThread.start();
    }

    public final synchronized void stop() {
        try {
            serverSocket.close();
            // Closing the listener first makes the blocked accept throw and the loop see isClosed,
            // so this join can return.
            acceptThread.join();

            synchronized (requestThreads) {
                for (RequestThread requestThread : requestThreads) {
                    requestThread.socket.close();
                }
            }
        } catch (Exception e) {
            Errors.report(e);
        }
    }
}
