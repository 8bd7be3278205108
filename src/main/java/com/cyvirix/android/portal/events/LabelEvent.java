/*
 * Bus event carrying one label string, stored exactly as passed.
 */
package com.cyvirix.android.portal.events;

import app.util.BusEvent;

public class LabelEvent extends BusEvent {
    public final String label;

    public LabelEvent(String label) {
        this.label = label;
    }
}
