/*
 * Sends JSON with a synchronous POST through the app's shared OkHttp client. It keeps only the
 * status code, so it must run off the main thread, as Analytics does on its handler thread.
 */
package app.util;

import com.cyvirix.android.portal.PortalApplication;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class HttpPoster {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static HttpResponse post(String url, JSONObject jsonObject) throws Exception {
        // A non-2xx status does not throw here; callers check HttpResponse.code.
        return execute(new Request.Builder().url(url).post(RequestBody.create(JSON_MEDIA_TYPE, jsonObject.toString())));
    }

    private static HttpResponse execute(Request.Builder builder) throws Exception {
        return new HttpResponse(PortalApplication.httpClient.newCall(builder.build()).execute());
    }

    public static class HttpResponse {
        public final int code;

        HttpResponse(Response response) throws Exception {
            code = response.code();
            // The body is read to its end and the text is thrown away; only the status code is
            // kept.
            response.body().string();
        }
    }
}
