/*
 * Waits on the main looper for a finished request thread to terminate, ignoring any interruption.
 */
package com.cyvirix.android.portal.webserver;

class JoinRunnable implements Runnable {
    final RequestThread thread;

    JoinRunnable(RequestThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        try {
            thread.join();
        } catch (Exception e) {
        }
    }
}
