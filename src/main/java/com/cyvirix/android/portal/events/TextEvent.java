/*
 * Bus event carrying one text string, stored exactly as passed.
 */
package com.cyvirix.android.portal.events;

import app.util.BusEvent;

public class TextEvent extends BusEvent {
    public final String text;

    public TextEvent(String text) {
        this.text = text;
    }
}
