/*
 * Holds one parsed request; header names arrive lower-cased, and body yields bytes read past the
 * header block before continuing from the socket.
 */
package com.cyvirix.android.portal.webserver;

import java.io.InputStream;
import java.util.Map;

public class Request {
    public final RequestMethod method;
    public final String path;
    public final Map<String, String> headers;
    public final InputStream body;

    Request(RequestMethod method, String path, Map<String, String> headers, InputStream body) {
        this.method = method;
        this.path = path;
        this.headers = headers;
        this.body = body;
    }
}
