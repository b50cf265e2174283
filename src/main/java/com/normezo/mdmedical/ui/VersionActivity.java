/*
 * About screen that shows the app version and opens the agreement and privacy pages in
 * WebActivity. A long press on the version text swaps in a longer line with build details and the
 * current user id from Keeper2.
 */
package com.normezo.mdmedical.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;

import java.util.Locale;

public class VersionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        TextView tvVersion = findViewById(R.id.tv_version);
        // The version shown is fixed in code, not read from the package.
        tvVersion.setText(String.format(getString(R.string.version_number), "1.0.0"));
        // tvVersion is used inside the listener, which Java allows because the variable is
        // effectively final.
        tvVersion.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press; the text stays expanded until the screen
                // is rebuilt.
                tvVersion.setText(
                        String.format(getString(R.string.version_number),
                                "App: 1.0.0, Build: 14-1547550374724") + ", Code: 10000300, Flavor: a300900101001, User: "
                                + Keeper2.getUserId());
                return true;
            }
        });
        findViewById(R.id.item_agreement).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both page addresses start with the host from AppConfig and differ only in their
                // category and tag query values; the page title comes from string resources.
                String url = String.format(Locale.getDefault(), "%s/t/posts/mdmedical?category=4&meta_key=tag&meta_value=agreement",
                        AppConfig.getInstance().getBaseHost());
                WebItem item = new WebItem(url, getString(R.string.version_agreement));
                WebActivity.start(VersionActivity.this, item);
            }
        });
        findViewById(R.id.item_privacy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String url = String.format(Locale.getDefault(), "%s/t/posts/mdmedical?category=3&meta_key=tag&meta_value=privacy",
                        AppConfig.getInstance().getBaseHost());
                WebItem item = new WebItem(url, getString(R.string.version_privacy));
                WebActivity.start(VersionActivity.this, item);
            }
        });
    }
}
