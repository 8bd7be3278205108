/*
 * Runs the server's accept loop at background priority, handing each accepted socket to its own
 * daemon RequestThread. It records each RequestThread in the server's shared set so that stop can
 * close its socket later.
 */
package com.cyvirix.android.portal.webserver;

import android.os.Process;

import com.cyvirix.substruct.track.Errors;

import java.net.Socket;

class AcceptConnectionsRunnable implements Runnable {
    final BaseWebServer server;

    AcceptConnectionsRunnable(BaseWebServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        while (!server.serverSocket.isClosed()) {
            try {
                Socket socket = server.serverSocket.accept();
                // The 10000 ms read timeout makes a silent client raise SocketTimeoutException
                // instead of holding its request thread indefinitely.
                socket.setSoTimeout(10000);

                RequestThread requestThread = new RequestThread(server, socket);
                requestThread.setDaemon(true);
                requestThread.start();
                server.requestThreads.add(requestThread);
            } catch (Exception e) {
                if (!server.serverSocket.isClosed() && !e.getMessage().equals("Socket closed")) {
                    Errors.report(e);
                }
            }
        }
    }
}
