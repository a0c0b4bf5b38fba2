/*
 * Volley string request that attaches a bearer Authorization header built from the token passed at
 * construction, alongside the usual method, URL and listeners.
 */
package com.example.koneksistudio.util;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A StringRequest that sends the session's token as "Authorization: Bearer <token>".
 */
public class AuthStringRequest extends StringRequest {
    private final String token;

    public AuthStringRequest(int method, String url, String token,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.token = token;
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map is built on every call, so headers from the parent class are not merged in. A
        // null token still produces the text Bearer null.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }
}
