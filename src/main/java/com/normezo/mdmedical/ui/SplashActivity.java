/*
 * Start-up screen that waits two seconds, then opens login or the agreement screen and finishes
 * itself so back does not return to it.
 */
package com.normezo.mdmedical.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.login.LoginActivity;

public class SplashActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // The Handler binds to the main thread's looper, so the runnable runs on the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override public void run() {
                UrlVersion agreement = Keeper2.getUrlVersion("agreement");
                UrlVersion privacy = Keeper2.getUrlVersion("privacy");
                // Login is chosen only when this is not the first launch and Keeper2 holds neither
                // an agreement nor a privacy UrlVersion. Otherwise both values, possibly null, are
                // passed to AgreementActivity.
                if (!Keeper2.isFirstOpen() && agreement == null && privacy == null) {
                    startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                } else {
                    Intent intent = new Intent(SplashActivity.this, AgreementActivity.class);
                    intent.putExtra("privacy", privacy);
                    intent.putExtra("agreement", agreement);
                    startActivity(intent);
                }
                SplashActivity.this.finish();
            }
        }, 2000);
    }
}
