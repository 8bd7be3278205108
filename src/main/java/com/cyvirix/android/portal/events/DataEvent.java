package com.cyvirix.android.portal.events;

import app.util.BusEvent;

/**
 * Bus event carrying an a_2 value. The reference is kept as given.
 */
public class DataEvent extends BusEvent {
    public final b.g.a.a_2 data;

    public DataEvent(b.g.a.a_2 data) {
        this.data = data;
    }
}
