/*
 * Runs the welcome and consent screen that leads to login. onCreate copies the bundled welcome.txt
 * into app storage, shows it in a WebView, ties the header image to WelcomeLayout's scroll, and
 * turns the agreement and privacy titles in the consent text into links. The optional UrlVersion
 * extras "privacy" and "agreement" choose the consent wording and replace the built-in link
 * addresses. Cancel closes the screen; agree opens LoginActivity, updates Keeper2 and saves each
 * version that was passed in.
 */
package com.normezo.mdmedical.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.models.UrlVersion;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.customization.view.agreement.WelcomeLayout;
import com.normezo.mdmedical.ui.login.LoginActivity;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.AssetsUtils;
import com.normezo.mdmedical.utils.SpanUtils;
import com.normezo.mdmedical.viewmodel2.UserSettingRepository;

import java.io.File;
import java.util.Locale;

public class AgreementActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = AgreementActivity.class.getName();

    /**
     * Set from the intent in onCreate and read both when a link is tapped and when the user
     * agrees; null means no privacy update was passed in.
     */
    private UrlVersion privacyVersion;

    private UrlVersion agreementVersion;

    /**
     * Opens the user agreement in WebActivity; the address is built at tap time from the current
     * base host.
     */
    private class AgreementLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            // In a server-provided target each %s receives the base host and any other % is kept
            // as it is. The built-in pattern is used only
            // when no agreement version came with the intent.
            WebItem webItem = new WebItem(agreementVersion != null ? agreementVersion.target.replace("%s", AppConfig.getInstance().getBaseHost()) : String.format(Locale.getDefault(), "%s/t/posts/mdmedical?category=4&meta_key=tag&meta_value=agreement", AppConfig.getInstance().getBaseHost()),getString(R.string.version_agreement));
            WebActivity.start(AgreementActivity.this, webItem);
        }

        /**
         * The default link style is applied first, then overridden with the app's blue and no
         * underline.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.colorBlueText));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Same target rule as AgreementLinkSpan, applied to the privacy policy with its category=3
     * fallback pattern.
     */
    private class PrivacyLinkSpan extends ClickableSpan {
        @Override
        public void onClick(View widget) {
            WebItem webItem = new WebItem(privacyVersion != null ? privacyVersion.target.replace("%s", AppConfig.getInstance().getBaseHost()) : String.format(Locale.getDefault(), "%s/t/posts/mdmedical?category=3&meta_key=tag&meta_value=privacy", AppConfig.getInstance().getBaseHost()), getString(R.string.version_privacy));
            WebActivity.start(AgreementActivity.this, webItem);
        }


        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(getResources().getColor(R.color.colorBlueText));
            ds.setUnderlineText(false);
        }
    }

    /**
     * Links only the first occurrence of each localized title. content must contain both titles,
     * because indexOf returns -1 for a missing one and setSpan rejects a negative start.
     */
    private SpannableStringBuilder buildSpans(String content) {
        String a = getString(R.string.version_agreement);
        String b = getString(R.string.version_privacy);

        int ai = content.indexOf(a);
        int bi = content.indexOf(b);

        SpannableStringBuilder conentSpan = new SpannableStringBuilder(content);
        conentSpan.setSpan(new AgreementLinkSpan(), ai, ai + a.length(), 34);
        conentSpan.setSpan(new PrivacyLinkSpan(), bi, bi + b.length(), 34);

        return conentSpan;
    }

    /**
     * 图片滑动参数，初始的图片高度
     */
    private int imageHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agreement);

        //生成文件拷贝路径
        File welcome = new File(getFilesDir(), "welcome");
        if (!welcome.exists()) {
            welcome.mkdir();
        }
        File welcome_txt = new File(welcome, "welcome.txt");

        //拷贝文件到本地
        boolean copy =
                AssetsUtils.copyAssetFile(this, "welcome.txt", welcome_txt.getAbsolutePath());
        if (!copy) {
            AppLogger.logInfo(TAG, "copy welcome file failed, copy error:" + welcome_txt.getAbsolutePath());
        }

        WebView webView = (WebView) findViewById(R.id.web_view);
        TextView textView = (TextView) findViewById(R.id.tv_agree);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        findViewById(R.id.btn_agree).setOnClickListener(this);

        webView.loadUrl("file://" + welcome_txt.getAbsolutePath());
        // Loading the URL in this view and returning true keeps followed links inside the WebView
        // instead of handing them to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setBackgroundColor(0);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        final ImageView imageView = (ImageView) findViewById(R.id.image);
        // The height is read after layout, once the view is measured. Until this runs imageHeight
        // stays 0, so a scroll before then would set the image height to 0.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                imageHeight = imageView.getHeight();
            }
        });
        WelcomeLayout weLayout = (WelcomeLayout) findViewById(R.id.welcom_layout);
        weLayout.setTomViewScrollListener(new WelcomeLayout.ScrollListener() {
            @Override
            public void onScroll(float scroll) {
                RelativeLayout.LayoutParams layoutParams =
                        (RelativeLayout.LayoutParams) imageView.getLayoutParams();
                // Both values scale linearly with scroll: with imageHeight 500 and scroll 0.5 the
                // height is 500 - 500*0.1*0.5 = 475, and at scroll 1 it is 450.
                layoutParams.topMargin = (int) (getResources().getDimensionPixelSize(R.dimen.welcome_image_top_margin) * scroll);
                layoutParams.height = (int) (imageHeight - imageHeight * 0.1 * scroll);
                imageView.setLayoutParams(layoutParams);
            }
        });


        String text = getString(R.string.agreement_tip);
        String key = getString(R.string.version_privacy);

        // The privacy title is appended after a space to the tip text and passed to SpanUtils
        // together with two foreground colors.
        CharSequence span = SpanUtils.applyStyles(
                new ForegroundColorSpan(Color.parseColor("#66000000")),
                new ForegroundColorSpan(Color.parseColor("#2c3fa7")),
                text + " " + key,
                key);
        textView.setText(span);
        // Tapping this text always opens the built-in privacy address; privacyVersion is not
        // consulted here.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebItem webItem = new WebItem(String.format(Locale.getDefault(), "%s/t/posts/mdmedical?category=3&meta_key=tag&meta_value=privacy", AppConfig.getInstance().getBaseHost()), getString(R.string.version_privacy));
                WebActivity.start(AgreementActivity.this, webItem);
            }
        });

        //判断协议更新
        Intent intent = getIntent();
        privacyVersion = (UrlVersion) intent.getSerializableExtra("privacy");
        agreementVersion = (UrlVersion) intent.getSerializableExtra("agreement");

        // Either extra selects the update wording; for example, a privacy version alone is enough,
        // and with neither extra the first-run text is used.
        int content_id =
                (privacyVersion != null || agreementVersion != null) ? R.string.agreement_content_update : R.string.agreement_content;
        TextView mTvWelcomeContent = (TextView) findViewById(R.id.tv_welcome_content);
        mTvWelcomeContent.setText(buildSpans(getString(content_id)));
        // LinkMovementMethod lets the ClickableSpans receive taps, and the transparent highlight
        // hides the tint on the tapped span.
        mTvWelcomeContent.setMovementMethod(LinkMovementMethod.getInstance());
        mTvWelcomeContent.setHighlightColor(Color.TRANSPARENT);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                finish();
                break;
            case R.id.btn_agree:
                // finish only schedules the close, so the settings updates below still run after
                // the login screen is requested.
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                Keeper2.setFirstOpen(false);
                Keeper2.clearPrivacyVersions();

                UserSettingRepository repository = new UserSettingRepository();
                // Each present version is saved on the io scheduler with a DefaultObserver, and
                // the activity does not wait for either save.
                if (privacyVersion != null) {
                    repository.saveVersion("privacy", privacyVersion.version)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new DefaultObserver());
                }
                if (agreementVersion != null) {
                    repository.saveVersion("agreement", agreementVersion.version)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new DefaultObserver());
                }

                break;
        }
    }
}
