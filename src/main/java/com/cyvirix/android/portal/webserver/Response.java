/*
 * Builds a response whose connection, content-type and content-length headers are set at
 * construction. JSON bodies are serialized to bytes and default to status 200. Stream bodies
 * always get 200, and their content-length is whatever length the caller passes.
 */
package com.cyvirix.android.portal.webserver;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Response {
    public final Map<String, String> headers = new HashMap<String, String>();
    public final InputStream body;
    public final long length;
    public final int status;

    private Response(int status, String mimeType, InputStream body, long length) {
        this.status = status;
        this.body = body;
        this.length = length;
        this.headers.put("connection", "close");
        this.headers.put("content-type", mimeType);
        this.headers.put("content-length", String.valueOf(length));
    }

    public Response(JSONObject data) {
        this(200, data);
    }

    public Response(int status, JSONObject data) {
        // The length is taken from the encoded bytes, so content-length matches what is actually
        // written.
        this(status, "application/json; charset=utf-8", data.toString().getBytes());
    }

    private Response(int status, String mimeType, byte[] data) {
        this(status, mimeType, new ByteArrayInputStream(data), data.length);
    }

    public Response(String mimeType, InputStream body, long length) {
        this(200, mimeType, body, length);
    }
}
