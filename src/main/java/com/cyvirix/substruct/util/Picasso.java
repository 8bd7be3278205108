/*
 * Starts a Picasso image load for a local file, using the singleton bound to the PortalApplication
 * instance.
 */
package com.cyvirix.substruct.util;

import com.cyvirix.android.portal.PortalApplication;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class Picasso {
    public static RequestCreator load(File file) {
        return com.squareup.picasso.Picasso.with(PortalApplication.instance).load(file);
    }
}
