/*
 * Bus event carrying one name string, stored exactly as passed.
 */
package com.cyvirix.android.portal.events;

import app.util.BusEvent;

public class NameEvent extends BusEvent {
    public final String name;

    public NameEvent(String name) {
        this.name = name;
    }
}
