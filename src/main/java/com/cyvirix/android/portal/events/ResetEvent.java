/*
 * Bus event with no fields; receivers act on its type only.
 */
package com.cyvirix.android.portal.events;

import app.util.BusEvent;

public class ResetEvent extends BusEvent {
    public ResetEvent() {
    }
}
