/*
 * Click listener that posts a new, field-less DoneEvent on the EventBus each time its view is
 * clicked.
 */
package com.cyvirix.android.portal.ui;

import android.view.View;

import com.cyvirix.android.portal.events.DoneEvent;
import com.cyvirix.substruct.util.EventBus;

class ConnectedFragment$2 implements android.view.View.OnClickListener {
    final ConnectedFragment fragment;

    ConnectedFragment$2(ConnectedFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        EventBus.post(new DoneEvent());
    }
}
