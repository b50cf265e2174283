/*
 * Shows a web page in a WebView, taking its target either from the "url" query parameter of the
 * launching intent's data URI or from a WebItem extra placed by start(). onCreate inflates the
 * layout, lets toggleFilterSwitch bind the WebView, picks the request, sets the title and loads
 * the page. onBackPressed walks back through the page history before it closes the screen.
 */
package com.normezo.mdmedical.ui.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.BaseActivity;
import com.normezo.mdmedical.utils.AppLogger;

/**
 * web site activity
 */

public class WebActivity extends BaseActivity {

    private WebView webView;


    /**
     * A null argument throws IllegalArgumentException before any intent is built; the item travels
     * under "WEB_ITEM", the key onCreate reads back.
     */
    public static void start(Context context, WebItem webItem) {
        if (context == null || webItem == null) throw new IllegalArgumentException();

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("WEB_ITEM", webItem);
        context.startActivity(intent);
    }


    private void toggleFilterSwitch() {
        webView = (WebView) findViewById(R.id.web_view);
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView instead of handing it to another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Must follow setContentView, because it looks up the WebView that the load below uses.
        toggleFilterSwitch();

        WebItem requestArgs = null;
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                // A data URI takes priority over the extra; a URI without a "url" parameter gives
                // an item with a null url, and then no page loads below.
                requestArgs = new WebItem(uri.getQueryParameter("url"));
            } else {
                requestArgs = intent.getParcelableExtra("WEB_ITEM");
            }
        }

        if (requestArgs == null) {
            throw new IllegalArgumentException("--> WebActivity must has webItem <--");
        }

        if (!TextUtils.isEmpty(requestArgs.title) && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(requestArgs.title);
        }

        if (!TextUtils.isEmpty(requestArgs.url)) {
            AppLogger.logDebug("WebActivity", "requestArgs.url=" + requestArgs.url);
            webView.loadUrl(requestArgs.url);
        }

    }
}
