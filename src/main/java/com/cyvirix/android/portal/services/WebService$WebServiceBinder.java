package com.cyvirix.android.portal.services;

import android.os.Binder;

/**
 * Hands bound clients the WebService instance itself.
 */
public class WebService$WebServiceBinder extends Binder {
    final WebService service;

    public WebService$WebServiceBinder(WebService service) {
        this.service = service;
    }

    public final WebService getService() {
        return service;
    }
}
