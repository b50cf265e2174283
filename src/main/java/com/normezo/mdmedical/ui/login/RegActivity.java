/*
 * Runs a multi-step account registration screen. The user enters a phone number or an email, the
 * account service checks whether that name is taken, and fragments for the captcha, password and
 * email activation steps are stacked into one container. A LiveData stage starts at 1 for phone or
 * 2 for email and is multiplied by 4 per forward step. The activity observes that stage itself,
 * and each change reapplies the action bar title and whether the entry form shows. The
 * show*Fragment methods pack the current phone, email, area code and country code into a bundle,
 * and most of them also advance the stage; back presses shift it down again. initViews creates the
 * stage, so it must run before anything reads or sets that field.
 */
package com.normezo.mdmedical.ui.login;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.AppConfig;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.BaseActivity;
import com.normezo.mdmedical.ui.customization.view.area.AreaCode;
import com.normezo.mdmedical.ui.login.verification.ActivateEmailFragment;
import com.normezo.mdmedical.ui.login.verification.CaptchaFragment;
import com.normezo.mdmedical.ui.login.verification.SetPasswordFragment;
import com.normezo.mdmedical.ui.web.WebActivity;
import com.normezo.mdmedical.ui.web.WebItem;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.FragmentUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.SpanUtils;
import com.normezo.mdmedical.utils.StringUtils;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;

import java.util.Locale;

public class RegActivity extends BaseActivity implements Observer {
    private static final String logTag = "RegActivity";
    private FrameLayout container;
    private TextView countryText;
    private EditText phoneInput;
    private TextView privacyText;
    private TextView phoneAgreeText;
    private AreaCode areaCodeHelper;
    private TextView nextPhoneButton;
    private TextView switchEmailView;
    private EditText emailInput;
    private TextView switchPhoneView;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private TextView emailAgreeText;
    private TextView emailPrivacyText;
    private TextView emailNextButton;
    private RelativeLayout countryLayout;
    private FrameLayout phoneEmailContainer;

    private AccountManager accountManager;
    /**
     * Current flow step. Only the values matched in applyStage change the UI, and changes reach it
     * through onChanged.
     */
    private MutableLiveData<Integer> stage;
    /**
     * Read from the launching intent's "param_type" extra, defaulting to 0. A value of 1 opens
     * straight into email activation, and a back press then finishes the activity.
     */
    private int type;
    private String areaName;//地区名称
    private String phoneCode;//手机区号
    private String countryCode;//国家code

    /**
     * Forward shifts left by 2 and backward shifts right by 2. The phone flow therefore runs 1 → 4
     * (captcha) → 16 (password), and the email flow runs 2 → 8 (password) → 32 (activation). Going
     * back turns 32 into 8 and 1 into 0, and applyStage matches no case for 0. A null value means
     * the stage was never set, so nothing changes.
     */
    private void changeStage(boolean forward) {
        Integer old = stage.getValue();
        if (old == null) {
            return;
        }
        if (forward) {
            stage.setValue(old << 2);
        } else {
            stage.setValue(old >> 2);
        }
        AppLogger.logDebug(logTag, "changeStage, new=" + stage.getValue() + ", forward=" + forward);
    }

    /**
     * Only 1, 2, 4, 8, 16 and 32 are handled. Any other value, and also 32, leaves title null, and
     * the null is still passed to setTitle. Stage 32 calls hide() where every other stage calls
     * show().
     */
    private void applyStage(Integer stage) {
        String title = null;
        // With no action bar, nothing in this method runs, including the form visibility and the
        // country text refresh.
        if (getSupportActionBar() != null) {
            switch (stage) {
                case 1:
                    setPhoneEmailVisible(true);
                    getSupportActionBar().show();
                    title = getString(R.string.input_phone_tip);
                    // Re-rendering the country row on return to an entry stage picks up any area
                    // chosen through onActivityResult in the meantime.
                    countryText.setText(formatCountryCode());
                    break;
                case 2:
                    setPhoneEmailVisible(true);
                    getSupportActionBar().show();
                    title = getString(R.string.input_email_tip);
                    countryText.setText(formatCountryCode());
                    break;
                case 4:
                    setPhoneEmailVisible(false);
                    getSupportActionBar().show();
                    title = getString(R.string.input_captcha);
                    break;
                case 8:
                case 16:
                    setPhoneEmailVisible(false);
                    getSupportActionBar().show();
                    title = getString(R.string.set_login_password);
                    break;
                case 32:
                    setPhoneEmailVisible(false);
                    getSupportActionBar().hide();
                    break;
            }
            getSupportActionBar().setTitle(title);
        }

    }


    private void setPhoneEmailVisible(boolean visible) {
        // INVISIBLE hides the entry form but, unlike GONE, keeps its layout space.
        phoneEmailContainer.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshCountry() {
        // Reads the helper's saved area. onActivityResult writes the three fields without updating
        // the helper, so calling this afterwards would bring back the helper's area.
        areaName = areaCodeHelper.getAreaName();
        phoneCode = areaCodeHelper.getPhoneCode();
        countryCode = areaCodeHelper.getCountryCode();
        countryText.setText(formatCountryCode());
    }

    private String formatCountryCode() {
        // Every caller uses this, so the country row always shows the area name, a space, then the
        // phone area code.
        return areaName + " " + phoneCode;
    }

    private void initViews(String countryCode) {
        container = findViewById(R.id.fl_container);
        countryText = findViewById(R.id.tv_country);
        phoneInput = findViewById(R.id.et_phone);
        privacyText = findViewById(R.id.tv_privacy);
        phoneAgreeText = findViewById(R.id.tv_agree);
        nextPhoneButton = findViewById(R.id.next);
        switchEmailView = findViewById(R.id.switch_email);
        emailInput = findViewById(R.id.et_email);
        switchPhoneView = findViewById(R.id.switch_phone);
        phoneLayout = findViewById(R.id.ll_reg_phone);
        emailLayout = findViewById(R.id.ll_reg_email);
        emailAgreeText = findViewById(R.id.tv_agree_email);
        emailPrivacyText = findViewById(R.id.tv_privacy_email);
        emailNextButton = findViewById(R.id.next_email);
        countryLayout = findViewById(R.id.rl_country);
        phoneEmailContainer = findViewById(R.id.fl_phone_email);
        String agree = getString(R.string.register_means_agree);
        String privacy = getString(R.string.version_privacy);
        ForegroundColorSpan color = new ForegroundColorSpan(Color.parseColor("#66000000"));
        ForegroundColorSpan color2 = new ForegroundColorSpan(Color.parseColor("#2c3fa7"));
        // Both layouts get the same sentence: the agreement text, a space, then the privacy title.
        // The privacy title is also passed to SpanUtils.applyStyles along with the two colors.
        phoneAgreeText.setText(SpanUtils.applyStyles(color, color2, agree + " " + privacy, privacy));
        emailAgreeText.setText(SpanUtils.applyStyles(color, color2, agree + " " + privacy, privacy));
        // Sets the initial state: the button is disabled while the field is empty, and the watcher
        // below keeps it in step as the user types.
        nextPhoneButton.setEnabled(isPhoneFilled());
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                AppLogger.logDebug(logTag, "beforeTextChanged");
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nextPhoneButton.setEnabled(isPhoneFilled());
                // For example, pasting 12 digits gives length 12, so the text is reset to the
                // first 11 with the cursor at 11. That setText re-enters this watcher with length
                // 11, which does not truncate again, so there is no loop.
                if (s.length() > 11) {
                    phoneInput.setText(s.toString().substring(0, 11));
                    phoneInput.setSelection(11);
                    showToast(R.string.phone_too_long_tip, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                AppLogger.logDebug(logTag, "afterTextChanged");
            }
        });
        emailNextButton.setEnabled(isEmailFilled());
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                emailNextButton.setEnabled(isEmailFilled());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Looks up the saved area for the intent's country code, which may be null. The helper
        // then seeds areaName, phoneCode and countryCode through refreshCountry.
        areaCodeHelper = AreaCodeActivity.getSavedArea(this, countryCode);
        refreshCountry();
        // The stage is created and observed before the switch calls below set it. LiveData
        // delivers only to a started observer, so applyStage receives the last value set during
        // onCreate.
        stage = new MutableLiveData<>();
        stage.setValue(1);
        stage.observe(this, this);
        // A country code of "CN", in any letter case, opens on phone entry; every other region
        // opens on email. The check below can still force email.
        if (areaCodeHelper.getCountryCode().equalsIgnoreCase("CN")) {
            onSwitchPhoneClick(null);
        } else {
            onSwitchEmailClick(null);
        }
        if (!NetworkUtils.isPhoneSupported()) {
            // 不支持手机注册时只显示邮箱界面
            onSwitchEmailClick(null);
            switchPhoneView.setVisibility(View.GONE);
        }
    }

    private boolean isPhoneFilled() {
        // Trimming keeps a whitespace-only entry from enabling the Next button.
        return !TextUtils.isEmpty(phoneInput.getText().toString().trim());
    }

    private boolean isEmailFilled() {
        return !TextUtils.isEmpty(emailInput.getText().toString().trim());
    }

    public void setStage(Integer value) {
        // A null value is ignored rather than stored, since applyStage unboxes the value in its
        // switch.
        if (value != null) {
            stage.setValue(value);
        }
    }

    @Override
    public void onChanged(Object value) {
        // Implements the raw Observer, so the value is cast back to Integer. Every value put into
        // stage is an Integer.
        onStageChanged((Integer) value);
    }

    /**
     * The email path calls this with a null verify code and type 2. Both the trimmed phone and the
     * trimmed email are always included, and the type tells the fragment which one applies. The
     * stage then moves 2 → 8 on the email path or 4 → 16 after the captcha.
     */
    public void showVerifyFragment(String verifyCode, int type) {
        Bundle bundle = new Bundle();
        bundle.putString("param_phone", phoneInput.getText().toString().trim());
        bundle.putString("param_code", phoneCode);//手机区号
        bundle.putString("param_country_code", countryCode);//国家code
        bundle.putString("param_verify_code", verifyCode);
        bundle.putInt("param_type", type);
        bundle.putString("param_email", emailInput.getText().toString().trim());
        FragmentUtils.addFragment(getSupportFragmentManager(), SetPasswordFragment.newInstance(bundle), R.id.fl_container, true);
        changeStage(true);
    }


    public void onStageChanged(Integer stage) {
        applyStage(stage);
    }

    /**
     * Adds the activation fragment with the access code and advances the stage, for example 8 →
     * 32, which hides the action bar.
     */
    public void showRegAccessFragment(String accessCode) {
        Bundle bundle = new Bundle();
        bundle.putString("param_code", phoneCode);//手机区号
        bundle.putString("param_country_code", countryCode);//国家code
        bundle.putString("param_email", emailInput.getText().toString().trim());
        bundle.putString("param_reg_access", accessCode);
        FragmentUtils.addFragment(getSupportFragmentManager(), ActivateEmailFragment.newInstance(bundle), R.id.fl_container, true);
        changeStage(true);
    }

    /**
     * onNextPhone calls this with code type 1. Advancing the stage from 1 to 4 switches the title
     * to the captcha prompt and hides the entry form.
     */
    public void showPhoneCodeFragment(int codeType) {
        Bundle bundle = new Bundle();
        bundle.putString("param_phone", phoneInput.getText().toString().trim());
        bundle.putString("param_code", phoneCode);//手机区号
        bundle.putString("param_country_code", countryCode);//国家code
        bundle.putInt("param_type", codeType);
        FragmentUtils.addFragment(getSupportFragmentManager(), CaptchaFragment.newInstance(bundle), R.id.fl_container, true);
        changeStage(true);
    }

    /**
     * Unlike the other show methods, this one does not change the stage. onCreate sets 32 itself
     * before calling it with code type 5, and "param_reg_access" is stored as an explicit null.
     */
    public void showEmailCodeFragment(int codeType) {
        Bundle bundle = new Bundle();
        bundle.putString("param_code", phoneCode);//手机区号
        bundle.putString("param_country_code", countryCode);
        bundle.putString("param_email", emailInput.getText().toString().trim());
        bundle.putString("param_reg_access", null);
        bundle.putInt("param_type", codeType);
        FragmentUtils.addFragment(getSupportFragmentManager(), ActivateEmailFragment.newInstance(bundle), R.id.fl_container, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onCountry uses. A cancelled pick or missing data leaves the
        // current area unchanged.
        if (resultCode == RESULT_OK && requestCode == 1 && data != null) {
            areaName = data.getStringExtra("area");
            phoneCode = data.getStringExtra("code");
            countryCode = data.getStringExtra("country_code");
            countryText.setText(formatCountryCode());
            AppLogger.logDebug(logTag, "code=" + phoneCode + ", countryCode=" + countryCode);
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the fragment stack first, and the stage is shifted afterwards.
        super.onBackPressed();
        if (type == 1) {
            finish();
        } else {
            changeStage(false);
            Integer temp = stage.getValue();
            // Reaching 4 here means the back press started at 16, the phone password step. The
            // second super call and shift take the stage on to 1, so a single back press from the
            // password page lands on phone entry.
            if (temp != null && 4 == temp) {
                super.onBackPressed();
                changeStage(false);
            }

        }

    }

    public void onCountry(View view) {
        startActivityForResult(new Intent(this, AreaCodeActivity.class), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg);
        Intent intent = getIntent();
        // The email and country code extras are only read here. The email is used only when type
        // is 1, while the country code always seeds the area lookup.
        type = intent.getIntExtra("param_type", 0);
        String mEmail = intent.getStringExtra("param_email");
        String mCountryCode = intent.getStringExtra("param_country_code");
        accountManager = AccountManager.getDefault(this);
        initViews(mCountryCode);
        // On this path the email is prefilled, and stage 32 hides both the action bar and the
        // form. The country is re-read from the helper, and the activation fragment is added with
        // code type 5.
        if (type == 1) {
            emailInput.setText(mEmail);
            setStage(32);
            refreshCountry();
            showEmailCodeFragment(5);
        }
    }

    public void onNextEmail(View view) {
        String email = emailInput.getText().toString().trim();
        boolean emailFormat = StringUtils.isEmail(email);
        // The email format is checked before the network, so a malformed address shows its own
        // toast even while offline.
        if (!emailFormat) {
            showToast(R.string.email_format_error, Toast.LENGTH_SHORT);
            return;
        }
        if (!isNetworkAvailable()) {
            showToast(R.string.network_unable, Toast.LENGTH_SHORT);
            return;
        }
        showLoading(getString(R.string.loading));
        email = emailInput.getText().toString().trim();
        // Success means the name already exists, so registration stops with a toast. An error with
        // code 404 means the email is free, and the flow goes to the password step with type
        // 2 and a null verify code; any other error shows a retry toast.
        accountManager.checkUserNameStatus(email, countryCode, new IAccount.Callback() {
            @Override
            public void onSuccess(Object result) {
                // The Object result is cast to String so the call binds to the typed overload
                // below. That overload is not an override.
                onSuccess((String) result);
            }

            public void onSuccess(String userName) {
                dismissLoading();
                AppLogger.logDebug(logTag, "checkEmailAddress" + userName);
                showToast(R.string.email_already_registered, Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(Object error) {
                onError((ErrorCode) error);
            }

            public void onError(ErrorCode error) {
                dismissLoading();
                AppLogger.logDebug(logTag, "checkEmailAddress error " + error);
                if (error.getErrorCode().equals(String.valueOf(404))) {
                    showVerifyFragment(null, 2);
                } else {
                    showToast(R.string.send_fail_please_retry, Toast.LENGTH_SHORT);
                }
            }
        });

    }

    public void onNextPhone(View view) {
        // Only length is checked here; the number's format is left to the service.
        boolean overLength = StringUtils.isOverElevenChars(phoneInput.getText().toString().trim());
        if (overLength) {
            showToast(R.string.phone_too_long_tip, Toast.LENGTH_SHORT);
            return;
        }
        if (!isNetworkAvailable()) {
            showToast(R.string.network_unable, Toast.LENGTH_SHORT);
            return;
        }
        showLoading(getString(R.string.sending));
        String phone = phoneInput.getText().toString().trim();

        // The user name is the area code joined directly to the number with no separator, and the
        // country code is passed alongside.
        accountManager.checkUserNameStatus(phoneCode + phone, countryCode, new IAccount.Callback() {
            @Override
            public void onSuccess(Object result) {
                onSuccess((String) result);
            }

            public void onSuccess(String msg) {
                AppLogger.logDebug(logTag, "send code onSuccess: " + msg);
                dismissLoading();
                // The message is parsed as an integer. 200 means the number is taken, and any
                // other value goes on to the captcha step, just as a 404 error does.
                int responseCode = Integer.valueOf(msg);
                if (responseCode == 200) {
                    showToast(R.string.phone_already_registered, Toast.LENGTH_SHORT);
                } else {
                    showPhoneCodeFragment(1);
                }
            }

            @Override
            public void onError(Object error) {
                onError((ErrorCode) error);
            }

            public void onError(ErrorCode error) {
                //404 说明该号码未注册
                AppLogger.logDebug(logTag, "send code error: " + error.getErrorCode() + " message: " + error.getErrorMsg());
                dismissLoading();
                // Only the string "404" counts as "not registered"; every other error code shows a
                // retry toast.
                if (error.getErrorCode().equals(String.valueOf(404))) {
                    showPhoneCodeFragment(1);
                } else {
                    showToast(R.string.send_fail_please_retry, Toast.LENGTH_SHORT);
                }
            }
        });

    }

    public void onPrivacy(View view) {
        if (isNetworkAvailable()) {
            // The path and query are fixed and are appended to the configured base host. The
            // locale only affects how the format call renders its argument.
            String url = String.format(Locale.getDefault(), "%s/t/posts/mdmedical?category=3&meta_key=tag&meta_value=privacy", AppConfig.getInstance().getBaseHost());
            WebActivity.start(this, new WebItem(url, getString(R.string.version_privacy)));
        } else {
            showToast(R.string.network_unable, Toast.LENGTH_SHORT);
        }
    }

    public void onSwitchEmailClick(View view) {
        emailLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
        // Setting 2 makes the observer retitle the action bar for email entry and re-render the
        // country row.
        stage.setValue(2);
    }

    public void onSwitchPhoneClick(View view) {
        emailLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.VISIBLE);
        // Setting 1 makes the observer switch the title to the phone prompt. If the stage already
        // holds 1, LiveData still notifies the observer.
        stage.setValue(1);
    }
}
