/*
 * Watches every HTTP response for an authentication error and posts a TokenEvent on the default
 * EventBus, while always returning the response unchanged. intercept buffers the whole body,
 * unzips a copy when the server sends gzip, checks that the first bytes look like text, then hands
 * the decoded string to handleAuthBody. That method reads a nested JSON code and picks one of the
 * two static broadcast methods, which other code can also call directly.
 */
package com.normezo.mdmedical.web;

import com.normezo.mdmedical.model.TokenEvent;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthResponseInterceptor implements Interceptor {

    public static void broadcastAuthFailed() {
        TokenEvent event = new TokenEvent("broadcast_auth_failed");
        EventBus.getDefault().post(event);
    }

    /**
     * Acts only when the outer code is 0 and data parses as a JSON object with its own code field:
     * "0108" posts the mutually exclusive login event with mutime and mutimelong, and any other
     * code posts auth failed. A non-JSON body or a missing field throws JSONException, so nothing
     * is posted.
     */
    private void handleAuthBody(String body) {
        try {
            JSONObject jsonObject = new JSONObject(body);
            int code = jsonObject.getInt("code");
            if (code == 0) {
                String data = jsonObject.getString("data");
                JSONObject jsonObject1 = new JSONObject(data);
                String dataCode = jsonObject1.getString("code");
                if (dataCode.equals("0108")) {
                    String times = jsonObject1.getString("mutime");
                    long utc = jsonObject1.getLong("mutimelong");
                    broadcastMutualExclusiveLogin(times, utc);
                } else {
                    broadcastAuthFailed();
                }
            }
        } catch (JSONException e) {
            // body is not an auth error in the expected format
        }
    }

    public static void broadcastMutualExclusiveLogin(String times, long utc) {
        TokenEvent event = new TokenEvent("broadcast_mutually_exclusive_login", times, utc);
        EventBus.getDefault().post(event);
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Samples at most the first 64 bytes and decodes up to 16 code points from them. A control
     * character that is not whitespace, or a UTF-8 sequence cut off at the end of the sample,
     * marks the body as binary. A 10-byte body copies all 10 bytes and stops when they run out.
     */
    private static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response originalResponse = chain.proceed(request);

        ResponseBody responseBody = originalResponse.body();
        if (!HttpHeaders.hasBody(originalResponse)) {
            return originalResponse;
        }

        if (responseBody == null) {
            return originalResponse;
        }

        long contentLength = responseBody.contentLength();

        Headers headers = originalResponse.headers();
        BufferedSource source = responseBody.source();
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        // The source's own buffer is only copied or cloned from below, never consumed, so the body
        // stays intact for whoever reads the response next.
        Buffer buffer = source.buffer();

        if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
            Long gzippedLength = buffer.size();
            GzipSource gzippedResponseBody = null;
            try {
                // Decompresses a clone so the gzip bytes stay in the source's buffer; the local
                // buffer is then replaced by the unzipped bytes.
                gzippedResponseBody = new GzipSource(buffer.clone());
                buffer = new Buffer();
                buffer.writeAll(gzippedResponseBody);
            } finally {
                if (gzippedResponseBody != null) {
                    gzippedResponseBody.close();
                }
            }
        }

        Charset charset = UTF8;
        MediaType contentType = responseBody.contentType();
        if (contentType != null) {
            charset = contentType.charset(UTF8);
        }

        if (!isPlainText(buffer)) {
            return originalResponse;
        }

        // contentLength is -1 when the length is unknown, so only a declared empty body is
        // skipped; reading from a clone leaves the buffer untouched.
        if (contentLength != 0) {
            String content = buffer.clone().readString(charset);
            handleAuthBody(content);
        }

        return originalResponse;
    }
}
