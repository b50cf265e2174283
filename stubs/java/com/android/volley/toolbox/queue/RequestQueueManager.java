/*
 * Stand-in: the shared request queue of an extension of Volley ("toolbox.queue") that the account
 * SDK was built against and that no registry serves. One Volley queue for the process; its HTTP
 * stack leaves redirects unfollowed for a GsonRequest that asks so, so that a 303 and its Location
 * reach the request's error listener.
 */
package com.android.volley.toolbox.queue;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RequestQueueManager {
    private static RequestQueueManager sInstance;
    private final RequestQueue mQueue;

    private RequestQueueManager(Context context) {
        mQueue = Volley.newRequestQueue(context.getApplicationContext(), new RedirectStack());
    }

    public static synchronized RequestQueueManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RequestQueueManager(context);
        }
        return sInstance;
    }

    public <T> Request<T> add(Request<T> request) {
        return mQueue.add(request);
    }

    private static class RedirectStack extends HurlStack {
        // each network dispatcher thread runs one request at a time
        private final ThreadLocal<Request<?>> mCurrent = new ThreadLocal<>();

        @Override
        public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
                throws IOException, AuthFailureError {
            mCurrent.set(request);
            try {
                return super.executeRequest(request, additionalHeaders);
            } finally {
                mCurrent.remove();
            }
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpURLConnection connection = super.createConnection(url);
            Request<?> request = mCurrent.get();
            if (request instanceof GsonRequest && !((GsonRequest<?>) request).isInstanceFollowRedirects()) {
                connection.setInstanceFollowRedirects(false);
            }
            return connection;
        }
    }
}
