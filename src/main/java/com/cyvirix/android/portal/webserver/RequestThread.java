/*
 * Serves one connection end to end: it reads until the blank line ending the headers, parses the
 * start line and headers, and passes a Request to the server's handleRequest. It then writes the
 * returned Response's status line, headers and body. Streams and socket are closed however this
 * ends, and timeouts are only logged while other failures are reported. Finally a JoinRunnable is
 * posted to the server's main-thread handler.
 */
package com.cyvirix.android.portal.webserver;

import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.cyvirix.substruct.track.Errors;
import com.cyvirix.substruct.util.L;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class RequestThread extends Thread {
    /**
     * The check below allows one extra buffer beyond this, so accumulated headers may reach 66,560
     * bytes.
     */
    private static final int MAX_HEADER_BYTES = 64 * 1024;

    final BaseWebServer server;
    final Socket socket;

    RequestThread(BaseWebServer server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        try {
            InputStream inputStream = socket.getInputStream();
            OutputStream outputStream = socket.getOutputStream();

            try {
                byte[] headerBytes = new byte[0];
                byte[] buffer = new byte[1024];
                boolean headersRead = false;
                byte[] bodyBytes = null;

                // Read until the blank line ending the headers; anything read past it belongs to the body
                while (!headersRead) {
                    int bytesRead = inputStream.read(buffer);
                    if (bytesRead < 0) {
                        throw new EOFException("Connection closed before end of headers");
                    }
                    // With 65,000 bytes held, a 1024-byte read gives 66,024, which is allowed; one
                    // more full read gives 67,048 and throws.
                    if (headerBytes.length + bytesRead > MAX_HEADER_BYTES + buffer.length) {
                        throw new IOException("Request headers too large");
                    }

                    byte[] combinedBuffer = new byte[headerBytes.length + bytesRead];
                    System.arraycopy(headerBytes, 0, combinedBuffer, 0, headerBytes.length);
                    System.arraycopy(buffer, 0, combinedBuffer, headerBytes.length, bytesRead);
                    headerBytes = combinedBuffer;

                    // The whole accumulated array is rescanned after each read, so a terminator
                    // split across two reads is still found. After a match, headerBytes is cut to
                    // end at i, which ends the scan.
                    for (int i = 3; i < headerBytes.length; i++) {
                        if (headerBytes[i-3] == '\r' &&
                                headerBytes[i-2] == '\n' &&
                                headerBytes[i-1] == '\r' &&
                                headerBytes[i] == '\n') {
                            headersRead = true;

                            // For "GET / HTTP/1.1\r\n\r\nab" the match ends at index 17, so the
                            // header keeps 18 bytes and the body gets the 2 bytes "ab".
                            byte[] newHeaderBytes = new byte[i + 1];
                            System.arraycopy(headerBytes, 0, newHeaderBytes, 0, newHeaderBytes.length);

                            byte[] newBodyBytes = new byte[headerBytes.length - i - 1];
                            System.arraycopy(headerBytes, i + 1, newBodyBytes, 0, newBodyBytes.length);

                            headerBytes = newHeaderBytes;
                            bodyBytes = newBodyBytes;
                        }
                    }
                }

                String header = new String(headerBytes, 0, headerBytes.length, "UTF-8");
                // Limit -1 keeps trailing empty strings; the blank lines they produce are skipped
                // below.
                String[] headerLines = header.split("\r\n", -1);

                // Splits on single spaces, so "GET /x?a=1 HTTP/1.1" yields method GET and path
                // "/x?a=1", query included; a start line without a space throws here.
                String[] startLine = headerLines[0].split(" ");
                RequestMethod method = RequestMethod.valueOf(startLine[0]);
                String path = startLine[1];
                Map<String, String> requestHeaders = new HashMap<String, String>();

                for (int i = 1; i < headerLines.length; i++) {
                    String line = headerLines[i];
                    if (TextUtils.isEmpty(line)) continue;

                    // A value containing ": " splits into more than two parts and that header is
                    // dropped. Names are lower-cased, and a repeated name keeps its last value.
                    String[] split = line.split(": ");
                    if (split.length == 2) requestHeaders.put(split[0].toLowerCase(Locale.US), split[1]);
                }

                // bodyBytes is non-null here because the read loop only exits after a match.
                InputStream bodyStream = new SequenceInputStream(new ByteArrayInputStream(bodyBytes), inputStream);
                Request request = new Request(method, path, requestHeaders, bodyStream);
                Response response = server.handleRequest(request);

                try {
                    StringBuilder b = new StringBuilder();
                    // The status line carries only the numeric code, with no reason phrase.
                    b.append("HTTP/1.1 ").append(response.status).append("\r\n");
                    for (Map.Entry<String, String> entry : response.headers.entrySet())
                        b.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
                    b.append("\r\n");
                    outputStream.write(b.toString().getBytes());

                    byte[] chunk = new byte[8192];

                    while (true) {
                        int len = response.body.read(chunk);
                        // Stops at end of body, when read returns -1.
                        if (len <= 0) break;
                        outputStream.write(chunk, 0, len);
                    }

                    outputStream.flush();
                } finally {
                    // The body is closed even when writing to the client fails.
                    response.body.close();
                }
            } finally {
                inputStream.close();
                outputStream.close();
            }
        } catch (Exception e) {
            // Timeouts come from the socket's read timeout and are only logged. Anything else,
            // including an unknown method or malformed start line, is reported.
            if (e instanceof SocketTimeoutException) {
                L.log(Log.getStackTraceString(e));
            } else {
                Errors.report(e);
            }
        } finally {
            if (!socket.isClosed()) {
                try {
                    socket.close();
                } catch (Exception e) {
                }
            }

            // Posting the join lets this thread finish before the main looper waits on it.
            server.handler.post(new JoinRunnable(this));
        }
    }
}
