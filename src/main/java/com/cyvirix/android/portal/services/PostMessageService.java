/*
 * Sends a JSON message to the portal API in the background. createIntent stores the JSONObject's
 * text as EXTRA_TEXT, and onHandleIntent, run by IntentService on its worker thread one intent at
 * a time, parses it back and posts it; WebService sends its spec and closed messages this way.
 */
package com.cyvirix.android.portal.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.cyvirix.android.portal.PortalApplication;
import com.cyvirix.substruct.network.Requests;
import com.cyvirix.substruct.track.Errors;
import com.cyvirix.substruct.util.L;

import java.io.IOException;

import org.json.JSONObject;

public class PostMessageService extends IntentService {
    public PostMessageService() {
        super("PostService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String payload = intent.getStringExtra(Intent.EXTRA_TEXT);
        try {
            // A response that is not successful becomes an IOException, so it takes the same
            // warning path as network failures.
            if (!Requests.newRequest("https://portal-api.example/").post(new JSONObject(payload)).isSuccessful()) {
                throw new IOException("Failed to post message to server");
            }
        } catch (Exception e) {
            // IOExceptions are only logged as warnings; anything else, such as a JSONException
            // from unparsable text, goes to Errors.report.
            if (e instanceof IOException) {
                L.warn(Log.getStackTraceString(e));
            } else {
                Errors.report(e);
            }
        }
    }

    public static Intent createIntent(JSONObject payload) {
        Intent intent = new Intent(PortalApplication.context, PostMessageService.class);
        intent.putExtra(Intent.EXTRA_TEXT, payload.toString());
        return intent;
    }
}
