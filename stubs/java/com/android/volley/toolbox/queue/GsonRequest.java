/*
 * Stand-in: the request base class of an extension of Volley ("toolbox.queue") that the account SDK
 * was built against and that no registry serves. Only what EntityRequest uses: the two constructors
 * (the Map is the form parameters), Gson parsing into the given class, settable headers and
 * parameters, and a switch that keeps the connection from following redirects.
 */
package com.android.volley.toolbox.queue;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;

public abstract class GsonRequest<T> extends Request<T> {
    private final Class<T> mClass;
    private final Response.Listener<T> mListener;
    private Map<String, String> mHeaders;
    private Map<String, String> mParams;
    private boolean mFollowRedirects = true;

    public GsonRequest(int method, String url, Class<T> clazz, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        this(method, url, null, clazz, listener, errorListener);
    }

    public GsonRequest(int method, String url, Map<String, String> params, Class<T> clazz,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mClass = clazz;
        mListener = listener;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public void setParams(Map<String, String> params) {
        mParams = params;
    }

    public void setInstanceFollowRedirects(boolean followRedirects) {
        mFollowRedirects = followRedirects;
    }

    public boolean isInstanceFollowRedirects() {
        return mFollowRedirects;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders != null ? mHeaders : Collections.<String, String>emptyMap();
    }

    @Override
    protected Map<String, String> getParams() {
        return mParams;
    }

    @Override
    public byte[] getBody() {
        try {
            return super.getBody();
        } catch (AuthFailureError e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            return Response.success(new Gson().fromJson(json, mClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
