package com.talvitec.jobpannelcside.util;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JsonObjectRequest that sends the user's token in the "token" header. The body (null for GET)
 * goes out as UTF-8 JSON, as JsonRequest writes it.
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

    private String token;

    public CustomJsonObjectRequest(String token, int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.token = token;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        headers.put("token", token);
        return headers;
    }
}
