/*
 * Builds JSON POST requests on the shared BaseApplication client. newRequest fixes the URL, and
 * post sends a JSON body synchronously on the calling thread. The reply is wrapped in a Response
 * that exposes only whether the status was successful. Because execute blocks, post must run off
 * the main thread, as Analytics does from a background task.
 */
package com.cyvirix.substruct.network;

import com.cyvirix.substruct.app.BaseApplication;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;

import org.json.JSONObject;

public final class Requests {
    public static RequestWrapper newRequest(final String host)
    {
        return new RequestWrapper(host);
    }

    public static class RequestWrapper {
        private final Request.Builder builder;
        private static final MediaType JSON_MEDIA_TYPE;

        static {
            JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        }

        private RequestWrapper(final String host) {
            this.builder = new Request.Builder();
            builder.url(host);
        }

        /**
         * Each call sets the method and body on the same builder, so a second post goes to the
         * same URL with the newer body. Network IOExceptions propagate to the caller.
         */
        public final Response post(final JSONObject body) throws IOException
        {
            builder.method("POST", RequestBody.create(JSON_MEDIA_TYPE, body.toString()));
            com.squareup.okhttp.Response response = BaseApplication.httpClient.newCall(builder.build()).execute();
            // Only the status is kept, so the body is closed to release the connection.
            response.body().close();
            return new Response(response);
        }
    }

    public static class Response {
        private final com.squareup.okhttp.Response response;

        public Response(final com.squareup.okhttp.Response response)
        {
            this.response = response;
        }

        /**
         * True for 2xx status codes, as OkHttp defines isSuccessful.
         */
        public final boolean isSuccessful()
        {
            return response.isSuccessful();
        }
    }
}
