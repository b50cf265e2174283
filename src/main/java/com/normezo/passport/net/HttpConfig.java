/*
 * Process-wide header map shared by every EntityRequest: getHeaders copies it into each request's
 * own headers, and entries stay until they are overwritten.
 */
package com.normezo.passport.net;

import java.util.HashMap;
import java.util.Map;

public class HttpConfig {
    private static final Map<String, String> mHeaders = new HashMap<>();

    public static void addHeaders(String key, String value) {
        mHeaders.put(key, value);
    }

    public static Map<String, String> getHeaders() {
        return mHeaders;
    }
}
