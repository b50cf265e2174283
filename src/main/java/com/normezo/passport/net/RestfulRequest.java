package com.normezo.passport.net;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Request to the user server whose answer is the raw response: status, headers and body. With
 * setInstanceFollowRedirects(false) a redirect is not followed, so a 303 and its Location reach
 * the error listener.
 */
public class RestfulRequest extends EntityRequest<NetworkResponse> {

    public RestfulRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, NetworkResponse.class, listener, errorListener);
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }
}
