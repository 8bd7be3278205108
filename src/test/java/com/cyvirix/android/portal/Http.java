/*
 * Sends one raw HTTP request to the server on localhost:20808 and parses the answer from
 * everything read until the server closes the connection. When nothing comes back, status stays 0
 * and body stays null, which tests check to see that the server closed without answering.
 */
package com.cyvirix.android.portal;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the phone's server on localhost:20808 over a plain socket, answer read to the end.
 */
public final class Http {
    public int status;
    public final Map<String, String> headers = new HashMap<>();
    public byte[] body;

    public static Http request(String head, byte[] body) throws IOException {
        try (Socket socket = new Socket("localhost", 20808)) {
            // A 20 s read timeout makes a server that never closes fail the request instead of
            // hanging the test.
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(head.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().write(body);
            socket.getOutputStream().flush();
            return parse(socket.getInputStream());
        }
    }

    public static Http request(String method, String path, String... headerLines) throws IOException {
        // Each extra header line must end in CRLF itself; e.g. request("POST", "/check") sends
        // POST /check HTTP/1.1, then Host: localhost, then a blank line, and no body.
        return request(method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n" + String.join("", headerLines) + "\r\n", new byte[0]);
    }

    /**
     * An upload as the browser page sends it.
     */
    public static Http upload(String path, String type, byte[] body) throws IOException {
        // Slashes are kept and the rest is encoded, so docs/a b.txt is sent as docs/a%20b.txt.
        return request("POST /upload-file HTTP/1.1\r\nx-file-path: " + Uri.encode(path, "/") + "\r\nx-file-type: " + type
                + "\r\ncontent-length: " + body.length + "\r\n\r\n", body);
    }

    private static Http parse(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            all.write(buffer, 0, n);
        }
        Http http = new Http();
        byte[] bytes = all.toByteArray();
        if (bytes.length == 0) {
            return http;
        }
        // ISO-8859-1 maps each byte to one char, so indexes in text are also byte offsets into
        // bytes.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        int end = text.indexOf("\r\n\r\n");
        String[] lines = text.substring(0, end).split("\r\n");
        // The status code is the second word of the status line, e.g. 404 from HTTP/1.1 404 Not
        // Found.
        http.status = Integer.parseInt(lines[0].split(" ")[1]);
        for (int i = 1; i < lines.length; i++) {
            String[] keyValue = lines[i].split(": ", 2);
            // Names are lowercased so lookups ignore case; a header line without a colon and space
            // throws.
            http.headers.put(keyValue[0].toLowerCase(), keyValue[1]);
        }
        // The answer must carry content-length; exactly that many bytes after the blank line
        // become the body.
        int length = Integer.parseInt(http.headers.get("content-length"));
        http.body = new byte[length];
        System.arraycopy(bytes, end + 4, http.body, 0, length);
        return http;
    }

    public JSONObject json() throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }
}
