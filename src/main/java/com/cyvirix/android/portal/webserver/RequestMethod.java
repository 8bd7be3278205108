/*
 * Only these methods parse; any other start-line token makes valueOf throw.
 */
package com.cyvirix.android.portal.webserver;

public enum RequestMethod {
    GET, POST, OPTIONS
}
