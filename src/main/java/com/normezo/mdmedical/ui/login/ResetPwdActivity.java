/*
 * Drives a password reset screen where the user names the account by phone number or by email,
 * then moves through verification fragments stacked in one container. An integer step value held
 * in LiveData is observed by the activity itself, and each change re-runs applyStepState to set
 * the title bar and show or hide the phone/email input area. Adding a fragment multiplies the step
 * by four (shift left by two), a back press divides it by four, and the two switch handlers set it
 * to 1 or 2 directly. The country picked in AreaCodeActivity comes back through onActivityResult
 * and supplies the dial code and ISO code passed to every fragment.
 */
package com.normezo.mdmedical.ui.login;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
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

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.BaseActivity;
import com.normezo.mdmedical.ui.customization.view.area.AreaCode;
import com.normezo.mdmedical.ui.login.verification.ActivateEmailFragment;
import com.normezo.mdmedical.ui.login.verification.CaptchaFragment;
import com.normezo.mdmedical.ui.login.verification.SetPasswordFragment;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.ErrorToast;
import com.normezo.mdmedical.utils.FragmentUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.SpanUtils;
import com.normezo.mdmedical.utils.StringUtils;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;

/**
 * 重置密码
 */

public class ResetPwdActivity extends BaseActivity implements Observer<Integer> {
    private RelativeLayout countryLayout;
    private TextView countryText;
    private EditText phoneInput;
    private TextView privacyText;
    private TextView agreementText;
    private TextView nextButton;
    private TextView switchEmailText;
    private EditText emailInput;
    private TextView switchPhoneText;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private TextView emailAgreementText;
    private TextView emailPrivacyText;
    private TextView emailNextButton;
    /**
     * Wraps both the phone and the email input layouts, so setPhoneEmailVisible hides them
     * together while a verification fragment covers the screen.
     */
    private FrameLayout phoneEmailContainer;
    /**
     * Looked up from R.id.fl_container, the same id every verification fragment is added into.
     */
    private FrameLayout containerLayout;

    /**
     * Area name and dial code are joined by getAreaText for the country label; all three area
     * fields start from the saved area and are replaced by the picker result.
     */
    private String areaName;
    private static final String logTag = "ResetPwdActivity";
    private String dialCode;
    private String countryIsoCode;

    private AccountManager accountManager;

    /**
     * 用于存储当前重置密码步骤阶段
     */
    private MutableLiveData<Integer> stepState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there reads from it.
        setContentView(R.layout.activity_reset_pwd);
        accountManager = AccountManager.getDefault(this);
        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        containerLayout = (FrameLayout) findViewById(R.id.fl_container);
        countryText = (TextView) findViewById(R.id.tv_country);
        phoneInput = (EditText) findViewById(R.id.et_phone);
        privacyText = (TextView) findViewById(R.id.tv_privacy);
        agreementText = (TextView) findViewById(R.id.tv_agree);
        nextButton = (TextView) findViewById(R.id.next);
        switchEmailText = (TextView) findViewById(R.id.switch_email);
        emailInput = (EditText) findViewById(R.id.et_email);
        switchPhoneText = (TextView) findViewById(R.id.switch_phone);
        phoneLayout = (LinearLayout) findViewById(R.id.ll_reg_phone);
        emailLayout = (LinearLayout) findViewById(R.id.ll_reg_email);
        emailAgreementText = (TextView) findViewById(R.id.tv_agree_email);
        emailPrivacyText = (TextView) findViewById(R.id.tv_privacy_email);
        emailNextButton = (TextView) findViewById(R.id.next_email);
        countryLayout = (RelativeLayout) findViewById(R.id.rl_country);
        phoneEmailContainer = (FrameLayout) findViewById(R.id.fl_phone_email);

        String agreedTo = getString(R.string.input_reg_phone_verify_to_reset_pwd);
        String agreedToEmail = getString(R.string.input_reg_email_verify_to_reset_pwd);
        String agreedToCN = getString(R.string.reg_phone);
        String agreedToENCN = getString(R.string.reg_email);

        // Both agreement labels are built the same way: two colour spans, then the full sentence
        // and the registration word, in matching order for the phone and the email version.
        CharSequence agreement = SpanUtils.applyStyles(
                new ForegroundColorSpan(Color.parseColor("#66000000")),
                new ForegroundColorSpan(Color.BLACK),
                agreedTo, agreedToCN);
        agreementText.setText(agreement);
        CharSequence agreementEmail = SpanUtils.applyStyles(
                new ForegroundColorSpan(Color.parseColor("#66000000")),
                new ForegroundColorSpan(Color.BLACK),
                agreedToEmail,agreedToENCN);
        emailAgreementText.setText(agreementEmail);

        String titleSwitchPhone = getString(R.string.use_phone_verify);
        String titleSwitchEmail = getString(R.string.use_email_verify);
        switchPhoneText.setText(titleSwitchPhone);
        switchEmailText.setText(titleSwitchEmail);

        // Sets the enabled state before any typing, since the watcher only reacts to later edits;
        // an empty field starts with Next disabled.
        nextButton.setEnabled(isPhoneFilled());

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                nextButton.setEnabled(isPhoneFilled());
                // 手机号最多11位，超出部分截断
                if (s.length() > 11) {
                    String cutSnapToMaxLength = s.toString().substring(0, 11);
                    // setText fires this watcher again with 11 characters, which no longer exceed
                    // the limit, so it stops after one extra call; setSelection(11) then puts the
                    // cursor at the end. Example: pasting 13 digits keeps the first 11 and shows
                    // the too-long toast once.
                    phoneInput.setText(cutSnapToMaxLength);
                    phoneInput.setSelection(11);
                    showToast(R.string.phone_too_long_tip, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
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

        // Restores the last chosen area through Keeper2.getLastSelectArea, so the label and both
        // codes are filled before the user ever opens the picker.
        AreaCode savedArea =
                AreaCodeActivity.getSavedArea(this, Keeper2.getLastSelectArea());
        areaName = savedArea.getAreaName();
        dialCode = savedArea.getDialCode();
        countryIsoCode = savedArea.getCountryCode();
        countryText.setText(getAreaText());

        // Step values are powers of two: 1 phone input, 2 email input, 4 captcha, 8 email sent, 16
        // or 32 set password. The LiveData must exist before the switch handlers below run,
        // because both call stepState.setValue.
        stepState = new MutableLiveData<>();
        stepState.setValue(1);
        // LiveData only delivers to an observer once the activity is started, so the several
        // setValue calls made during onCreate reach applyStepState once, with the value set last.
        stepState.observe(this, this);

        // CN starts in phone mode and any other country in email mode; passing null works because
        // neither switch handler reads its view argument.
        if (savedArea.getCountryCode().equalsIgnoreCase("CN")) {
            onSwitchPhoneClick(null);
        } else {
            onSwitchEmailClick(null);
        }

        // Without phone support, email mode is forced even for CN and the link to phone mode is
        // hidden, so the user cannot leave email mode.
        if (!NetworkUtils.isPhoneSupported()) {
            onSwitchEmailClick(null);
            switchPhoneText.setVisibility(View.GONE);
        }
    }

    private String getAreaText() {
        return areaName + " " + dialCode;
    }

    /**
     * 判断输入框是否为空，如果为空，则禁用"下一步"按钮。
     * return {@code true}输入框不为空 {@code false} 输入框为空，
     */
    private boolean isPhoneFilled() {
        // Trimming makes a field holding only spaces count as empty, so Next stays disabled for "
        // ".
        String phoneInputText = phoneInput.getText().toString().trim();
        // 手机号为空则置灰“下一步”
        return !TextUtils.isEmpty(phoneInputText);
    }
    /**
     * 判断邮箱输入框是否为空，如果为空，则禁用"下一步"按钮。
     * return {@code true}输入框不为空 {@code false} 输入框为空，
     */
    private boolean isEmailFilled() {
        String emailInputText = emailInput.getText().toString().trim();
        // 邮箱为空则置灰“下一步”
        return !TextUtils.isEmpty(emailInputText);
    }

    /**
     * 当前是否为邮箱输入界面
     */
    private boolean isEmailMode() {
        // Only the two switch handlers change this visibility, so it still reflects the chosen
        // mode while a verification fragment covers the inputs.
        return emailLayout.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onChanged(Integer state) {
        applyStepState(state);
    }

    /**
     * 改变步骤阶段
     * @param shiftToPhoneInput true 进入下一步, false 返回上一步
     */
    private void shiftStepState(boolean shiftToPhoneInput) {
        // A null value is skipped so no unboxing fails. Shifts: phone 1 → 4 captcha → 16 set
        // password; email 2 → 8 sent → 32 set password; going back, 16 → 4 → 1 and 32 → 8 → 2.
        Integer currentState = stepState.getValue();
        if (currentState == null) {
            return;
        }
        if (shiftToPhoneInput) {
            stepState.setValue(currentState << 2);
        } else {
            stepState.setValue(currentState >> 2);
        }
    }

    /**
     * 设置手机/邮箱输入区域显隐
     */
    private void setPhoneEmailVisible(boolean isShow) {
        phoneEmailContainer.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * 根据步骤阶段更新标题和输入区域显隐
     */
    private void applyStepState(Integer state) {
        // Without a title bar nothing is applied, not even the input area visibility.
        if (getTitleBar() == null) {
            return;
        }
        String title = null;
        switch (state) {
            case 1: // 手机号输入
                setPhoneEmailVisible(true);
                getTitleBar().show();
                title = getString(R.string.input_phone_tip);
                break;
            case 2: // 邮箱输入
                setPhoneEmailVisible(true);
                getTitleBar().show();
                title = getString(R.string.input_email_tip);
                break;
            case 4: // 验证码输入
                setPhoneEmailVisible(false);
                getTitleBar().show();
                title = getString(R.string.input_captcha);
                break;
            // 16 is reached from the captcha step (4 << 2) and 32 from the email-sent step (8 <<
            // 2); both get the same set-password title.
            case 16:
            case 32: // 设置新密码
                setPhoneEmailVisible(false);
                getTitleBar().show();
                title = getString(R.string.reset_password);
                break;
            // Email-sent hides the title bar and leaves title null, so setTitle below receives
            // null.
            case 8: // 邮件已发送
                setPhoneEmailVisible(false);
                getTitleBar().hide();
                break;
            // Values outside the table, such as 0 from shifting 1 or 2 right, change no visibility
            // and also leave title null.
            default:
                break;
        }

        getTitleBar().setTitle(title);
    }

    /**
     * 点击国家选择
     */
    public void onCountry(View view) {
        // Request code 1 is the one onActivityResult checks; changing only one side stops the
        // country label from updating.
        startActivityForResult(new Intent(this, AreaCodeActivity.class),
                1);
    }

    /**
     * 处理选择完国家后的返回结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or a missing Intent leaves the previous area name, dial code and ISO
        // code untouched.
        if (Activity.RESULT_OK == resultCode
                && requestCode == 1
                && data != null) {
            areaName = data.getStringExtra("area");
            dialCode = data.getStringExtra("code");
            countryIsoCode = data.getStringExtra("country_code");
            countryText.setText(getAreaText());
            AppLogger.logDebug(logTag, "code=" + dialCode + ", countryCode=" + countryIsoCode);
        }
    }

    /**
     * 点击隐私协议
     */
    public void onPrivacy(View view) {
    }

    /**
     * 通过手机重置密码
     */
    public void onNextPhone(View view) {
        // The length check runs before the network check, so an over-long number never starts a
        // request or the loading dialog.
        if (StringUtils.isOverElevenChars(phoneInput.getText().toString().trim())) {
            showToast(R.string.phone_too_long_tip, Toast.LENGTH_SHORT);
            return;
        }
        if (!isNetworkAvailable()) {
            showToast(R.string.network_unable, Toast.LENGTH_SHORT);
            return;
        }
        showLoading(getString(R.string.verifying));
        //  发送重置密码请求
        String phoneNumber = phoneInput.getText().toString().trim();
        // The account id sent is the dial code followed directly by the trimmed number, with no
        // separator; the captcha page later gets the two parts separately.
        accountManager.resetPassword(dialCode + phoneNumber, new IAccount.Callback<String, ErrorCode>() {
            @Override
            public void onSuccess(String s) {
                dismissLoading();
                AppLogger.logDebug(logTag, "resetPassword onSuccess: " + s);
                toggleFilterSwitch();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                dismissLoading();
                AppLogger.logWarn(logTag, "resetPassword onError: " + errorCode.toString());
                int pwdTry = R.string.send_fail_please_retry;
                // 500 时同样进入验证码页面
                if ("500".equals(errorCode.getErrorCode())) {
                    toggleFilterSwitch();
                    return;
                } else if ("404".equals(errorCode.getErrorCode())) {
                    pwdTry = R.string.account_not_exists_please_check;
                }

                showToast(pwdTry, Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Opens the captcha page with the phone, dial code and ISO code, then advances the step from 1
     * to 4. The type is 4 while the email layout is visible and 3 otherwise, so a call from
     * onNextPhone in phone mode passes 3.
     */
    public void toggleFilterSwitch() {
        Bundle phoneCodeParam = new Bundle();
        phoneCodeParam.putString("param_phone", phoneInput.getText().toString().trim());
        phoneCodeParam.putString("param_code", dialCode);
        phoneCodeParam.putString("param_country_code", countryIsoCode);
        phoneCodeParam.putInt("param_type", isEmailMode() ?
                4 :
                3);
        FragmentUtils.addFragment(getSupportFragmentManager(),
                CaptchaFragment.newInstance(phoneCodeParam),
                R.id.fl_container,
                true);

        shiftStepState(true);
    }

    /**
     * Type 4 makes ActivateEmailFragment show its reset variant; the step then advances from 2 to
     * 8.
     */
    public void openEmailCodePage() {
        Bundle emailCodeParam = new Bundle();
        emailCodeParam.putString("param_code", dialCode);
        emailCodeParam.putString("param_country_code", countryIsoCode);
        emailCodeParam.putString("param_email", emailInput.getText().toString().trim());
        emailCodeParam.putInt("param_type", 4);
        FragmentUtils.addFragment(getSupportFragmentManager(),
                ActivateEmailFragment.newInstance(emailCodeParam),
                R.id.fl_container,
                true);
        shiftStepState(true);
    }

    /**
     * 根据邮箱重置密码
     */
    public void onNextEmail(View view) {
        // The format check comes before the network check, so an invalid address never starts a
        // request or the loading dialog.
        if (!StringUtils.isEmail(emailInput.getText().toString().trim())) {
            showToast(R.string.email_format_error, Toast.LENGTH_SHORT);
            return;
        }
        if (!isNetworkAvailable()) {
            showToast(R.string.network_unable, Toast.LENGTH_SHORT);
            return;
        }
        showLoading(getString(R.string.loading));
        //  发送重置密码请求
        accountManager.resetPassword(emailInput.getText().toString().trim(), new IAccount.Callback<String, ErrorCode>() {
            @Override
            public void onSuccess(String s) {
                dismissLoading();
                AppLogger.logDebug(logTag, "resetPassword" + s);
                openEmailCodePage();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                dismissLoading();
                AppLogger.logDebug(logTag, "resetPassword error " + errorCode);
                // The resolver chooses the text: 404 maps to the account-missing message and any
                // other code to the email send-failure message.
                new ErrorToast().showError(ResetPwdActivity.this, errorCode, new ErrorToast.ErrorCodeMessageResolver(ResetPwdActivity.this) {
                    @Override
                    public String resolveMessage(String errorCode) {
                        String showMessage;
                        if ("404".equals(errorCode)) {
                            showMessage = getString(R.string.account_not_exists_please_check);
                        } else {
                            showMessage = getString(R.string.send_email_fail_please_retry);
                        }
                        return showMessage;
                    }
                });
            }
        });
    }

    /**
     * 打开设置密码页面
     */
    public void openSetPasswordPage(String verifyCode, int type) {
        // 设置检查密码参数
        Bundle pwdParam = new Bundle();
        // This carries the same phone, dial code and country as the captcha page, the email, plus
        // the verification code and flow type from the caller.
        pwdParam.putString("param_phone", phoneInput.getText().toString().trim());
        pwdParam.putString("param_email", emailInput.getText().toString().trim());
        pwdParam.putString("param_code", dialCode);
        pwdParam.putString("param_country_code", countryIsoCode);
        pwdParam.putString("param_verify_code", verifyCode);
        pwdParam.putInt("param_type", type);

        FragmentUtils.addFragment(getSupportFragmentManager(),
                SetPasswordFragment.newInstance(pwdParam),
                R.id.fl_container, true);

        // From the captcha step this shifts 4 to 16, and from the email-sent step 8 to 32;
        // applyStepState shows both as set password.
        shiftStepState(true);
    }

    /**
     * 切换到手机输入布局
     */
    public void onSwitchPhoneClick(View view) {
        // Setting the value instead of shifting returns the step to 1 from any stage, which also
        // makes applyStepState show the input area again.
        emailLayout.setVisibility(View.GONE);
        phoneLayout.setVisibility(View.VISIBLE);
        stepState.setValue(1);
    }

    /**
     * 切换到邮箱输入布局
     */
    public void onSwitchEmailClick(View view) {
        emailLayout.setVisibility(View.VISIBLE);
        phoneLayout.setVisibility(View.GONE);
        stepState.setValue(2);
    }

    /**
     * 返回按钮
     */
    @Override
    public void onBackPressed() {
        // The first super call leaves the current page and the shift undoes one step. Landing on 4
        // means the user came back from set password reached through the captcha (16 >> 2), so a
        // second back and shift skip the captcha and return to step 1. From 32 the first shift
        // gives 8, and the email-sent page is shown again.
        super.onBackPressed();
        shiftStepState(false);
        Integer currentState = stepState.getValue();
        if (currentState != null
                && 4 == currentState) {
            super.onBackPressed();
            shiftStepState(false);
        }
    }
}
