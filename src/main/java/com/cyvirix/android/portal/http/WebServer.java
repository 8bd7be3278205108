/*
 * Serves HTTP/1.1 requests, one per connection. A background accept thread gives each socket its
 * own ClientConnection thread. That thread reads bytes up to the blank line ending the header,
 * then parses the method, URI and headers. It passes a Request to handleRequest, which subclasses
 * override, writes back the Response and closes the socket. Live connections sit in a shared
 * synchronized set, so stop can close any that are still open after the accept thread has ended.
 */
package com.cyvirix.android.portal.http;

import android.text.TextUtils;
import android.util.Log;

import app.util.ExceptionReporter;
import app.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebServer {

    /**
     * The read loop accepts up to this size plus one more 1024-byte read before rejecting a
     * header.
     */
    private static final int MAX_HEADER_SIZE = 64 * 1024;

    /**
     * Synchronized because the accept thread adds, connection threads remove, and stop iterates
     * over it.
     */
    private final Set<ClientConnection> connections = Collections.synchronizedSet(new HashSet<ClientConnection>());
    public final int port;
    private ServerSocket serverSocket;
    private Thread thread;

    WebServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        // A second start throws while a server socket exists; stop does not clear it.
        if (serverSocket != null) {
            throw new RuntimeException("Server already started");
        }

        serverSocket = new ServerSocket();
        // Address reuse must be set before bind so the port can be rebound while old connections
        // linger in TIME_WAIT.
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        thread = new Thread(new AcceptLoop());
        thread.setDaemon(true);
        thread.setName("web-server");
        thread.start();
    }

    public synchronized void stop() {
        try {
            // Closing the server socket makes the blocked accept throw, which ends AcceptLoop so
            // join can return; open clients are closed afterwards.
            serverSocket.close();
            thread.join();
            // Iterating a synchronizedSet requires holding its lock, or a connection thread
            // removing itself could break the loop.
            synchronized (connections) {
                for (ClientConnection connection : connections) {
                    connection.socket.close();
                }
            }
        } catch (Exception e) {
            ExceptionReporter.reportException(e);
        }
    }

    protected Response handleRequest(Request request) throws IOException, JSONException {
        JSONObject data = new JSONObject();
        // Default reply for subclasses that don't override: status 404 with {"error":"not_found"}.
        data.put("error", "not_found");
        return new Response(404, data);
    }

    private class AcceptLoop implements Runnable {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // A client that stalls for 10 seconds makes reads throw
                    // SocketTimeoutException, which ClientConnection only logs.
                    socket.setSoTimeout(10000);
                    ClientConnection connection = new ClientConnection(socket);
                    connection.setDaemon(true);
                    connections.add(connection);
                    connection.start();
                } catch (Exception e) {
                    // Exceptions caused by stop closing the server socket are expected and not
                    // reported.
                    if (serverSocket.isClosed() || e.getMessage().equals("Socket closed")) {
                        //ignore
                    } else {
                        ExceptionReporter.reportException(e);
                    }
                }
            }
        }
    }

    static class Request {
        final String uri;
        final Method method;
        final Map<String, String> headers;
        /**
         * Starts with any body bytes already read along with the header, then continues from the
         * socket.
         */
        final InputStream body;

        private Request(Method method, String uri, Map<String, String> headers, InputStream body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public enum Method {
            GET, POST, OPTIONS
        }
    }

    public static class Response {
        final Map<String, String> headers = new HashMap<>();
        final int statusCode;
        final InputStream body;

        Response(JSONObject data) {
            this(200, data);
        }

        Response(int statusCode, JSONObject data) {
            this(statusCode, "application/json; charset=utf-8", data.toString().getBytes());
        }

        Response(int statusCode, String type, byte[] data) {
            this(statusCode, type, new ByteArrayInputStream(data), data.length);
        }

        Response(String type, InputStream data, long size) {
            this(200, type, data, size);
        }

        /**
         * Every constructor ends here; content-length is the byte array length or the size the
         * caller passes.
         */
        Response(int statusCode, String type, InputStream data, long size) {
            this.statusCode = statusCode;
            body = data;
            // Each connection serves one request, so every response tells the client it will be
            // closed.
            headers.put("connection", "close");
            headers.put("content-type", type);
            headers.put("content-length", String.valueOf(size));
        }

        private void writeTo(OutputStream out) throws IOException {
            StringBuilder result = new StringBuilder();
            // The status line carries only the code, with no reason phrase; header names are
            // written in the map's lowercase form.
            result.append("HTTP/1.1 ").append(statusCode).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                result.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            result.append("\r\n");
            out.write(result.toString().getBytes());

            byte[] buffer = new byte[8192];
            int count;
            // Copies the body in 8 KB chunks until read returns -1 (or 0).
            while ((count = body.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            out.flush();
        }
    }

    private class ClientConnection extends Thread {
        private final Socket socket;

        private ClientConnection(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            try {
                serveConnection(socket.getInputStream(), socket.getOutputStream());
            } catch (Exception e) {
                if (e instanceof SocketTimeoutException) {
                    Logger.log(Log.getStackTraceString(e));
                } else {
                    ExceptionReporter.reportException(e);
                }
            } finally {
                // Removed in finally so stop won't touch it, and the socket is closed here if
                // serveConnection threw before closing its streams.
                connections.remove(this);
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        private void serveConnection(InputStream in, OutputStream out) throws IOException, JSONException {
            try {
                // bytes read so far; after the header is found, the part of the body already read
                byte[] buffered = new byte[0];

                byte[] headerBuf = null;
                byte[] buf = new byte[1024];
                boolean foundHeader = false;
                while (!foundHeader) {
                    int numRead = in.read(buf);
                    if (numRead == -1) {
                        // The client closed before sending a complete header, so nothing is
                        // written back.
                        return;
                    }
                    // With MAX_HEADER_SIZE 65536 the limit is 66560: 65600 bytes buffered plus a
                    // 1024-byte read gives 66624 and is rejected.
                    if (buffered.length + numRead > MAX_HEADER_SIZE + 1024) {
                        throw new IOException("Request header too large");
                    }

                    byte[] newBuf = new byte[buffered.length + numRead];
                    System.arraycopy(buffered, 0, newBuf, 0, buffered.length);
                    System.arraycopy(buf, 0, newBuf, buffered.length, numRead);

                    buffered = newBuf;

                    // Rescans the whole combined buffer, so a terminator split across reads
                    // ("\r\n" ending one read, "\r\n" starting the next) is still found.
                    for (int i = 3; i < newBuf.length; i++) {
                        if (newBuf[i - 3] == '\r' && newBuf[i - 2] == '\n' && newBuf[i - 1] == '\r' && newBuf[i] == '\n') {
                            // The header keeps its closing blank line; whatever follows in this
                            // read is body and stays in buffered.
                            headerBuf = new byte[i + 1];
                            System.arraycopy(newBuf, 0, headerBuf, 0, headerBuf.length);
                            buffered = new byte[newBuf.length - i - 1];
                            System.arraycopy(newBuf, i + 1, buffered, 0, buffered.length);
                            foundHeader = true;
                            break;
                        }
                    }
                }

                String str = new String(headerBuf, 0, headerBuf.length, StandardCharsets.UTF_8);
                // The -1 limit keeps trailing empty strings; the header ends in "\r\n\r\n", so the
                // last two entries are empty and skipped below.
                String[] lines = str.split("\r\n", -1);

                String[] requestLine = lines[0].split(" ");
                // Methods other than GET, POST and OPTIONS make valueOf throw
                // IllegalArgumentException; run reports it and no response is sent.
                Request.Method method = Request.Method.valueOf(requestLine[0]);
                String uri = requestLine[1];

                Map<String, String> headers = new HashMap<>();
                for (int i = 1; i < lines.length; i++) {
                    String line = lines[i];
                    if (!TextUtils.isEmpty(line)) {
                        // A value containing ": " splits into more than two parts and that header
                        // is dropped; with duplicate names the last one wins.
                        String[] keyValue = line.split(": ");
                        if (keyValue.length == 2) {
                            // Names are lowercased, so handlers must look them up in lowercase.
                            headers.put(keyValue[0].toLowerCase(Locale.US), keyValue[1]);
                        }
                    }
                }

                SequenceInputStream body = new SequenceInputStream(new ByteArrayInputStream(buffered), in);
                Request request = new Request(method, uri, headers, body);
                Response response = handleRequest(request);

                try {
                    response.writeTo(out);
                } finally {
                    // The response body is closed even if writing to the client fails.
                    response.body.close();
                }
            } finally {
                // Closing the socket streams also closes the socket itself.
                in.close();
                out.close();
            }
        }
    }
}
