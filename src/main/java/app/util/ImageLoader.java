/*
 * Starts a Glide image request for a local file. It is bound to the application context, so the
 * load is not tied to any one activity's lifecycle.
 */
package app.util;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.cyvirix.android.portal.PortalApplication;

import java.io.File;

public class ImageLoader {
    public static RequestBuilder<Drawable> loadImage(File file) {
        return Glide.with(PortalApplication.instance).load(file);
    }
}
