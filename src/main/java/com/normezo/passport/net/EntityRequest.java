/*
 * Volley request built on GsonRequest that adds per-request headers, form-encoded body parameters
 * and the global headers from HttpConfig before sending. Callers either add values with addParams,
 * which getBody URL-encodes into the body, or pass a map with setParams, which throws once
 * addParams has stored anything. Headers from addHeaders, addSystemParams and HttpConfig are
 * merged into one map when getHeaders is called. On each response, the Date header is passed to
 * Utils.setServerDate, and network errors go to Utils.parseNetworkError before the parent handles
 * them.
 */
package com.normezo.passport.net;

import android.content.Context;
import android.os.Build;
import android.os.LocaleList;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.queue.GsonRequest;
import com.normezo.passport.PanLog;
import com.normezo.passport.entity.AppInfo;
import com.normezo.passport.net.tools.LinkedMultiValueMap;
import com.normezo.passport.net.tools.MultiValueMap;
import com.normezo.passport.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EntityRequest<T> extends GsonRequest<T> {

    /**
     * Created on first use by addHeaders or getHeaders, and replaced outright by setHeaders.
     */
    private Map<String, String> headers;
    private Map<String, String> params;
    /**
     * Insertion-ordered multi-map filled by addParams. When it is non-empty, it alone makes up the
     * body in getBody.
     */
    private MultiValueMap<String, Object> mParamKeyValues;

    public EntityRequest(int method,
                         String url,
                         Class clazz,
                         Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, clazz, listener, errorListener);
    }

    public EntityRequest(
            int method,
            String url,
            Map<String, String> headers,
            Class clazz,
            Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, headers, clazz, listener, errorListener);
    }

    /**
     * Joins each key and value as key=value separated by &, URL-encoding both with the given
     * charset. For example, {a:["x y"], b:["1"]} in UTF-8 gives a=x+y&b=1.
     */
    public static StringBuilder buildCommonParams(MultiValueMap<String, Object> params, String chatset) {
        StringBuilder data = new StringBuilder();
        for (String key : params.keySet()) {
            List<Object> values = params.getValues(key);
            for (Object value : values) {
                // Only strings and other CharSequences are sent, so numbers or other objects in
                // the map are dropped without notice.
                if (value == null || !(value instanceof CharSequence)) continue;
                // Each pair is prefixed with &, and the leading one is removed after the loop.
                data.append("&");
                try {
                    data.append(URLEncoder.encode(key, chatset));
                    data.append("=");
                    data.append(URLEncoder.encode(value.toString(), chatset));
                } catch (UnsupportedEncodingException e) {
                    VolleyLog.e("Encoding " + chatset + " format is not supported by the system");
                    data.append(key);
                    data.append("=");
                    data.append(value.toString());
                }
            }
        }
        // Skips the removal when no pair was written, because there is then no leading & to
        // delete.
        if (data.length() > 0) {
            data.deleteCharAt(0);
        }
        return data;
    }

    public void addHeaders(String key, String value) {
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        this.headers.put(key, value);
    }

    /**
     * Null values are dropped but the map is still created. An all-null call leaves it empty, so
     * getBody falls back to the parent body and setParams stays allowed.
     */
    public void addParams(String key, String value) {
        if (this.mParamKeyValues == null) {
            this.mParamKeyValues = new LinkedMultiValueMap<>();
        }
        if (value != null) {
            this.mParamKeyValues.add(key, value);
        }
    }

    /**
     * Adds app_name from the app info when it is available, and an Accept-Language header of
     * language-country. On API 24 and later, the first entry of the default LocaleList is used,
     * and Locale.getDefault() otherwise. A locale with no country yields a value such as "en-".
     */
    public void addSystemParams(Context context) {
        AppInfo info = Utils.getAppInfo(context);
        if (info != null) {
            this.addHeaders("app_name", info.getAppId());
        }
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList localeList = LocaleList.getDefault();
            locale = localeList.get(0);
        } else {
            locale = Locale.getDefault();
        }
        this.addHeaders("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
    }

    @Override
    public byte[] getBody() {
        // Values from addParams win over anything the parent would send; they are encoded in the
        // params encoding.
        if (this.mParamKeyValues != null && !this.mParamKeyValues.isEmpty()) {
            StringBuilder encodedParams = buildCommonParams(mParamKeyValues, getParamsEncoding());
            try {
                String print = encodedParams.toString();
                if (PanLog.isLoggable()) {
                    PanLog.d("getBody:" + print);
                }
                return print.getBytes(getParamsEncoding());
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
                return null;
            }
        }
        // Otherwise the body comes from the parent class.
        byte[] result = super.getBody();
        if (PanLog.isLoggable()) {
            // Logging failures, including a null parent body, are caught here, so they never
            // change the returned body.
            try {
                PanLog.d("getBody：" + new String(result, getParamsEncoding()));
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getHeaders() {
        // Global headers are copied into this request's map on every call, overwriting per-request
        // headers with the same name. If neither map has entries, the parent's headers are
        // returned.
        Map<String, String> map = HttpConfig.getHeaders();
        if (map.size() > 0) {
            if (this.headers == null) {
                this.headers = new HashMap<>();
            }
            this.headers.putAll(map);
        }
        return this.headers == null ? super.getHeaders() : this.headers;
    }

    @Override
    protected Map<String, String> getParams() {
        return this.params == null ? super.getParams() : params;
    }

    /**
     * Subclasses must implement this to parse the raw network response
     * and return an appropriate response type. This method will be
     * called from a worker thread.  The response will not be delivered
     * if you return null.
     *
     * @param response Response from the network
     * @return The parsed response, or null in the case of an error
     */
    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Records the server's Date header, when it is present and non-empty, before the parent
        // parses the body.
        Map httpheader = response.headers;
        if (httpheader != null) {
            String dateString = (String) httpheader.get("Date");
            if (!TextUtils.isEmpty(dateString)) {
                Utils.setServerDate(dateString);
            }
        }
        return super.parseNetworkResponse(response);
    }

    /**
     * Subclasses can override this method to parse 'networkError' and return a more specific error.
     * <p/>
     * <p>The default implementation just returns the passed 'networkError'.</p>
     *
     * @param volleyError the error retrieved from the network
     * @return an NetworkError augmented with additional information
     */
    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // Lets Utils inspect the error together with this request's URL, then returns whatever the
        // parent returns.
        Utils.parseNetworkError(volleyError, getUrl());
        return super.parseNetworkError(volleyError);
    }

    @Override
    public void setHeaders(Map headers) {
        this.headers = headers;
    }

    @Override
    public void setParams(Map params) {
        // Only a non-empty addParams map blocks this call. Calling addParams afterwards is not
        // checked, and getBody then ignores this map.
        if (this.mParamKeyValues != null && !this.mParamKeyValues.isEmpty()) {
            throw new IllegalArgumentException(
                    "AddParams method has been used, please do not use the setParams method");
        }
        this.params = params;
    }
}
