/*
 * Sends POST requests whose body is the given string map turned into a JSON object. A single
 * listener object must implement both Volley listener interfaces, because it is passed as the
 * success and the error callback. Each call creates a new request queue from the application
 * context and adds the request to it.
 */
package com.selmevel.relaxingnaturesounds.utils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import java.util.Map;

public class VolleyRequestHelper {
    private final Context context;

    public VolleyRequestHelper(Context context) {
        this.context = context;
    }

    /**
     * POSTs the parameters as a JSON object; the listener hears the JSON answer or the error.
     */
    public <T extends Response.Listener<JSONObject> & Response.ErrorListener> void sendPostRequestWithParam(String url, Map<String, String> params, T listener) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), listener, listener);
        Volley.newRequestQueue(context.getApplicationContext()).add(request);
    }
}
