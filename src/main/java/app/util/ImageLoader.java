package app.util;

import android.graphics.drawable.Drawable;

import com.cyvirix.android.portal.PortalApplication;

import java.io.File;

public class ImageLoader {
    /**
     * Loader is tied to the application instance, not to a caller's Activity.
     */
    public static c.b.a.j<Drawable> loadImage(File file) {
        return c.b.a.c_2.e(PortalApplication.instance).a(file);
    }
}
