/*
 * Runs sign-in for the app. On creation it fills in the last user name and area, may check an
 * existing session right away, and then handles password login, third-party login, registration,
 * password reset and area choice. These screens use request codes 1 to 3 and all report back
 * through onActivityResult. Both login paths load the profile of type 2. handleLoginSuccess then
 * stores the bound device data on an io thread and runs the session check again. That check opens
 * NewUserActivity or ECGMeasureActivity and finishes this screen, and every path reads its country
 * code from the shared area field.
 */
package com.normezo.mdmedical.ui.login;

import android.app.Activity;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.PopupWindowCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.bluetooth.DeviceType;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.models.BindingDevice;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.BaseActivity;
import com.normezo.mdmedical.ui.ECGMeasureActivity;
import com.normezo.mdmedical.ui.NewUserActivity;
import com.normezo.mdmedical.ui.customization.view.area.AreaCode;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DisplayUtils;
import com.normezo.mdmedical.utils.ErrorToast;
import com.normezo.mdmedical.utils.LocaleUtils;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.ProfileDefaults;
import com.normezo.mdmedical.utils.SpanUtils;
import com.normezo.mdmedical.utils.StringUtils;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.mdmedical.viewmodel2.UserProfileViewModel;
import com.normezo.mdmedical.web.UserWebApi;
import com.normezo.mdmedical.web.model.UserProfile;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginToken;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private static final String TAG = "LoginActivity";

    /**
     * Only initAutoLogin reads or writes this flag. It is set to false for two param_type values
     * and put back to true at the end of that same call.
     */
    private boolean autoLoginEnabled = true;

    private TextView countryText;
    private TextView newPasswordText;
    private EditText userNameInput;
    private EditText passwordInput;
    private View loginButton;
    /**
     * Built inside a posted runnable in showLastLoginPopup. Any earlier instance is dismissed
     * before a new one is made, so at most one popup from here stays on screen.
     */
    private PopupWindow lastLoginPopup;

    /**
     * Every login path and the registration intent read their country code from this.
     * onActivityResult replaces it only when findArea returns a non-null area.
     */
    private AreaCode area;
    private AccountManager accountManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from onCountry. If the returned country_code is empty or unknown to
        // findArea, the current area and its label stay as they were.
        if (resultCode == Activity.RESULT_OK && requestCode == 1 && data != null) {
            String code = data.getStringExtra("country_code");
            if (!TextUtils.isEmpty(code)) {
                AreaCode areaCode = AreaCodeActivity.findArea(this, code);
                if (areaCode != null) {
                    area = areaCode;
                    countryText.setText(area.getDisplayName());
                    AppLogger.logDebug(TAG, "onActivityResult, mArea=" + area);
                }
            }
        }

        // 重置密码以后返回，提示使用新密码登录
        if (requestCode == 3 && resultCode == 2) {
            newPasswordText.setVisibility(View.VISIBLE);
        }

        // 注册以后返回，尝试自动登录
        if (requestCode == 2 && resultCode == 1) {
            tryAutoLogin();
        }

        // 注册以后返回请求登录
        if (requestCode == 2 && resultCode == 3){
            // A null view is fine here because onLogin never reads its argument; it takes the user
            // name and password straight from the input fields.
            onLogin(null);
        }

        // Every result, including the ones handled above, is also passed to the account manager
        // before the base class sees it.
        accountManager.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCountry(View view) {
        // Request code 1 ties this screen to the country branch at the top of onActivityResult.
        startActivityForResult(new Intent(this, AreaCodeActivity.class), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        userNameInput = (EditText) findViewById(R.id.user_name);
        passwordInput = (EditText) findViewById(R.id.password);
        countryText = (TextView) findViewById(R.id.tv_country);
        newPasswordText = (TextView) findViewById(R.id.tv_new_pwd);

        // The two colour spans and the two strings go to SpanUtils.applyStyles, which builds the
        // styled notice that is shown only after a reset returns result 2.
        ForegroundColorSpan grayColor = new ForegroundColorSpan(Color.parseColor("#66000000"));
        ForegroundColorSpan blackColor = new ForegroundColorSpan(Color.parseColor("#000000"));

        CharSequence text = SpanUtils.applyStyles(
                grayColor,
                blackColor,
                getString(R.string.use_new_password_login),
                getString(R.string.new_pwd)
        );
        newPasswordText.setText(text);

        loginButton = findViewById(R.id.login);
        // throttleFirst keeps only the first click in each 2-second window, so a double tap sends
        // a single login request.
        com.jakewharton.rxbinding2.view.RxView.clicks(loginButton)
                .throttleFirst(2L, TimeUnit.SECONDS)
                .subscribe(new io.reactivex.functions.Consumer<Object>() {
                    @Override
                    public void accept(Object o) {
                        onLogin(loginButton);
                    }
                });

        userNameInput.setText(Keeper2.getUserLoginName());

        accountManager = AccountManager.getDefault(this);
        area = AreaCodeActivity.getSavedArea(this, Keeper2.getLastSelectArea());
        countryText.setText(area.getDisplayName());

        // The session check starts before the listeners are attached. If a valid session exists,
        // finishLoginFlow may finish this screen while the rest of onCreate is still running.
        initAutoLogin();
        loginButton.setEnabled(false);

        TextWatcher mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit of either field, so the button is enabled only while both
                // fields hold text.
                loginButton.setEnabled(toggleFilterSwitch());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        userNameInput.addTextChangedListener(mTextWatcher);
        passwordInput.addTextChangedListener(mTextWatcher);

        // resId stays 0 when no known channel is stored. That includes the empty string written
        // after a password login, and showLastLoginPopup returns at once for 0.
        int resId = 0;
        if ("wechat".equals(Keeper2.getLastLoginThirdParty())) {
            resId = R.id.iv_wechat;
        } else if ("xiaomi".equals(Keeper2.getLastLoginThirdParty())) {
            resId = R.id.iv_xiaomi;
        } else if ("facebook".equals(Keeper2.getLastLoginThirdParty())) {
            resId = R.id.iv_facebook;
        }
        showLastLoginPopup(resId);

        // On devices where phone login is not supported, the hint tells the user to enter an
        // email.
        if (!NetworkUtils.isPhoneSupported()) {
            userNameInput.setHint(R.string.input_email_tip);
        }
    }

    public void onFacebook(View view) {
        loginWithThirdParty(this, "facebook", getCountryCode());
    }

    public void onForgetPassword(View view) {
        startActivityForResult(new Intent(this, ResetPwdActivity.class), 3);
    }

    /**
     * Account names made only of digits are sent as phone logins with the area dial code in front.
     * For example, a dial code of "44" and the input "7700" give the account name "447700". Any
     * other account name is checked first as an email account.
     */
    public void onLogin(View view) {
        if (!isNetworkAvailable()) {
            showToast(R.string.network_unable, Toast.LENGTH_SHORT);
            return;
        }

        showLoading(getString(R.string.login_process), true);

        final String userName = userNameInput.getText().toString();
        final String password = passwordInput.getText().toString();

        if (isPhoneLogin()) {
            loginWithCredentials(area.getDialCode() + userName, password, getCountryCode());
        } else {
            // The status arrives as a numeric string. HTTP 200 goes on to the password login. Any
            // other value sends a new confirmation email and opens RegActivity in email mode.
            accountManager.checkUserNameStatus(userName, getCountryCode(), new IAccount.Callback() {
                // IAccount.Callback delivers Object values. Each callback in this class casts the
                // value and passes it to a typed overload like this one.
                public void handleError(ErrorCode errorCode) {
                    dismissLoading();
                    new ErrorToast().showError(getApplicationContext(), errorCode, createLoginErrorMapper());
                }

                @Override
                public void onError(Object errorCode) {
                    handleError((ErrorCode) errorCode);
                }

                @Override
                public void onSuccess(Object success) {
                    onSuccess((String) success);
                }

                public void onSuccess(String success) {
                    int errorCode = Integer.valueOf(success);
                    if (errorCode == HttpURLConnection.HTTP_OK) {
                        loginWithCredentials(userName, password, getCountryCode());
                    } else {
                        // The loading dialog stays up while the confirmation is resent; both
                        // outcomes of the resend callback dismiss it.
                        showToast(R.string.please_activate_account_email_sent, Toast.LENGTH_SHORT);
                        accountManager.resendConfirmation(userName, new IAccount.Callback() {
                            public void handleError(ErrorCode errorCode) {
                                AppLogger.logWarn(TAG, "resendConfirmation: " + errorCode.toString());
                                dismissLoading();
                                new ErrorToast().showError(getApplicationContext(), errorCode, createLoginErrorMapper());
                            }

                            @Override
                            public void onError(Object errorCode) {
                                handleError((ErrorCode) errorCode);
                            }

                            @Override
                            public void onSuccess(Object success) {
                                onSuccess((String) success);
                            }

                            public void onSuccess(String success) {
                                AppLogger.logDebug(TAG, "resendConfirmation: " + success);
                                dismissLoading();
                                showToast(R.string.activate_email_has_sent, Toast.LENGTH_SHORT);
                                Intent intent = new Intent(LoginActivity.this, RegActivity.class);
                                intent.putExtra("param_type", 1);
                                intent.putExtra("param_email", userName);
                                intent.putExtra("param_country_code", getCountryCode());
                                // Request code 2 brings RegActivity's result 1 or 3 back into the
                                // auto-login or login branches of onActivityResult.
                                startActivityForResult(intent, 2);
                            }
                        });
                    }
                }
            });
        }
    }

    public void onNewUserRegister(View view) {
        Intent intent = new Intent(this, RegActivity.class);
        intent.putExtra("param_country_code", getCountryCode());
        startActivityForResult(intent, 2);
    }

    public void onWechat(View view) {
        loginWithThirdParty(this, "wechat", getCountryCode());
    }

    public void onXiaomi(View view) {
        loginWithThirdParty(this, "xiaomi", getCountryCode());
    }

    /**
     * On success, the uid, an empty third-party marker, the raw typed name (without the dial code)
     * and the area are stored before the profile is requested. The last-login popup therefore does
     * not appear after a password login.
     */
    private void loginWithCredentials(final String userName, final String password, final String countryCode) {
        accountManager.login(userName, password, countryCode, new IAccount.Callback() {
            public void handleError(ErrorCode errorCode) {
                AppLogger.logInfo(TAG, errorCode.toString());
                dismissLoading();
                new ErrorToast().showError(getApplicationContext(), errorCode, createLoginErrorMapper());
            }

            @Override
            public void onError(Object errorCode) {
                handleError((ErrorCode) errorCode);
            }

            @Override
            public void onSuccess(Object loginInfo) {
                onSuccess((LoginToken) loginInfo);
            }

            public void onSuccess(LoginToken loginToken) {
                UserProfileManager.getInstance().setUserId(accountManager.getCurrentUid());
                Keeper2.setLastLoginThirdParty("");
                Keeper2.setUserLoginName(userNameInput.getText().toString());
                Keeper2.setLastSelectArea(area.getCountryCode());
                UserProfileViewModel viewModel = new UserProfileViewModel();
                viewModel.getProfileByType(2).observe(LoginActivity.this, new Observer<Resource<UserProfile>>() {
                    @Override
                    public void onChanged(Resource<UserProfile> userProfileResource) {
                        // Only final states count. Loading updates are ignored, and an ERROR still
                        // completes the login, changing the app language only when profile data
                        // came back.
                        if (userProfileResource != null && (userProfileResource.status == Resource.Status.SUCCESS || userProfileResource.status == Resource.Status.ERROR)) {
                            AppLogger.logDebug(TAG, "getUserProfile onChanged t=" + Thread.currentThread().getName() + ", res=" + (userProfileResource != null ? userProfileResource.toString() : null));
                            if (userProfileResource.data != null) {
                                LocaleUtils.setAppLanguage(userProfileResource.data.getPreferredLanguage());
                            }
                            handleLoginSuccess();
                        }
                    }
                });
            }
        });
    }

    /**
     * A third-party login needs two server steps before it counts as successful: fetching the
     * profile and saving it again with the account's nickname and avatar.
     */
    private void loginWithThirdParty(Activity activity, final String channel, String countryCode) {
        if (!isNetworkAvailable()) {
            showToast(R.string.network_unable, Toast.LENGTH_SHORT);
            return;
        }

        showLoading(getString(R.string.login_process));
        accountManager.login(activity, channel, countryCode, new IAccount.Callback() {
            public void handleError(ErrorCode errorCode) {
                AppLogger.logInfo(TAG, errorCode.toString());
                dismissLoading();
                // Error code C010000 maps to the cancel message, and every other code maps to the
                // generic auth failure text.
                new ErrorToast().showError(getApplicationContext(), errorCode, new ErrorToast.ErrorCodeMessageResolver(getApplicationContext()) {
                    @Override
                    public String resolveMessage(String resultCode) {
                        String message = "";
                        switch (resultCode) {
                            case "C010000":
                                message = LoginActivity.this.getResources().getString(R.string.action_cancel);
                                break;
                            default:
                                message = LoginActivity.this.getResources().getString(R.string.auth_fail);
                                break;
                        }
                        return message;
                    }
                });
            }

            @Override
            public void onError(Object errorCode) {
                handleError((ErrorCode) errorCode);
            }

            @Override
            public void onSuccess(Object token) {
                onSuccess((LoginToken) token);
            }

            public void onSuccess(LoginToken token) {
                AppLogger.logInfo(TAG, "third party login success");
                UserProfileManager.getInstance().setUserId(accountManager.getCurrentUid());
                // The channel is stored so the next launch shows the last-login popup over that
                // channel's icon.
                Keeper2.setLastLoginThirdParty(channel);
                Keeper2.setLastSelectArea(area.getCountryCode());
                final UserProfileViewModel viewModel = new UserProfileViewModel();
                viewModel.getProfileByType(2).observe(LoginActivity.this, new Observer<Resource<UserProfile>>() {
                    @Override
                    public void onChanged(Resource<UserProfile> userProfileResource) {
                        if (userProfileResource != null && (userProfileResource.status == Resource.Status.SUCCESS || userProfileResource.status == Resource.Status.ERROR)) {
                            AppLogger.logDebug(TAG, "getUserProfile onChanged t=" + Thread.currentThread().getName() + ", res=" + userProfileResource.toString());
                            UserProfile data = userProfileResource.data;
                            if (data != null) {
                                LocaleUtils.setAppLanguage(data.getPreferredLanguage());
                            } else {
                                // When the profile fetch returns no data, a default profile is
                                // used so the nickname and avatar can still be saved.
                                data = ProfileDefaults.createDefaultProfile();
                            }
                            String nickName = accountManager.getUserInfo().getNickName();
                            String avatar = accountManager.getUserInfo().getAvatar();
                            AppLogger.logDebug(TAG, "save third profile=" + data.toString() + ", setNickName=" + nickName + ", avatar=" + avatar);
                            data.setNickName(nickName);
                            data.setIconUrl(avatar);
                            viewModel.saveProfile(data, 1).observe(LoginActivity.this, new Observer<Resource<Void>>() {
                                @Override
                                public void onChanged(Resource<Void> resource) {
                                    // Only a successful save continues to handleLoginSuccess. An
                                    // ERROR removes the loading dialog and asks the user to retry,
                                    // and other statuses are ignored.
                                    if (resource != null && resource.status == Resource.Status.SUCCESS) {
                                        handleLoginSuccess();
                                    } else if (resource != null && resource.status == Resource.Status.ERROR) {
                                        dismissLoading();
                                        showToast(R.string.op_fail_please_retry, Toast.LENGTH_SHORT);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }


    /**
     * Turns a PopupWindow size into a measure spec. WRAP_CONTENT becomes UNSPECIFIED so the
     * content measures at its natural size, and any other value becomes EXACTLY.
     */
    private static int toMeasureSpec(int size) {
        int mode = size == LayoutParams.WRAP_CONTENT
                ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.EXACTLY;
        return View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(size), mode);
    }

    private void showLastLoginPopup(int resId) {
        if (resId == 0) {
            return;
        }

        if (lastLoginPopup != null) {
            lastLoginPopup.dismiss();
        }

        final int anchorResId = resId;

        // Posting to the anchor view delays the work until after layout, so the anchor's size and
        // position are known when the offsets are computed.
        findViewById(resId).post(new Runnable() {
            @Override
            public void run() {
                Context mContext = LoginActivity.this;
                LayoutInflater inflater = LayoutInflater.from(mContext);
                View view = inflater.inflate(R.layout.view_last_login_pop, null);
                lastLoginPopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        false);
                // Measuring before the popup is shown provides the measured width and height that
                // the offset calculation below needs.
                view.measure(toMeasureSpec(lastLoginPopup.getWidth()), toMeasureSpec(lastLoginPopup.getHeight()));
                lastLoginPopup.setBackgroundDrawable(new ColorDrawable());
                lastLoginPopup.setFocusable(false);
                lastLoginPopup.setOutsideTouchable(false);
                lastLoginPopup.setSoftInputMode(32);
                lastLoginPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
                View anchorView = findViewById(anchorResId);
                Rect anchorLocationRect = DisplayUtils.getLocationRect(anchorView);
                AppLogger.logDebug(TAG, "rect:" + anchorLocationRect);
                if (anchorLocationRect != null) {
                    // The popup is centred over the anchor and lifted above it. For example, an
                    // anchor 48 px wide and tall with a popup 120 px wide and 40 px tall gives
                    // offsetX = (48 - 120) / 2 = -36 and offsetY = -(40 + 48) = -88. That moves
                    // the popup from just below the anchor to just above it.
                    int offsetX = (anchorView.getWidth() - view.getMeasuredWidth()) / 2;
                    int offsetY = -(view.getMeasuredHeight() + anchorView.getHeight());
                    AppLogger.logDebug(TAG, "offsetX=" + offsetX + ", offsetY=" + offsetY);
                    // The popup is skipped if the activity is already finishing, for example after
                    // the session check has called finish().
                    if (!isFinishing()) {
                        PopupWindowCompat.showAsDropDown(lastLoginPopup, anchorView, offsetX, offsetY, GravityCompat.START);
                    }
                }
            }
        });
    }

    /**
     * Returns true only when both the user name and the password contain text; the login button's
     * enabled state follows this value.
     */
    private boolean toggleFilterSwitch() {
        if (TextUtils.isEmpty(userNameInput.getText().toString()) || TextUtils.isEmpty(passwordInput.getText().toString())) {
            return false;
        }
        return true;
    }

    /**
     * The param_type values broadcast_auth_failed and broadcast_mutually_exclusive_login skip the
     * session check. Any other value, or no extra at all, runs it.
     */
    private void initAutoLogin() {
        String type = getIntent().getStringExtra("param_type");

        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case "broadcast_auth_failed":
                case "broadcast_mutually_exclusive_login":
                    autoLoginEnabled = false;
                    break;
                default:
                    autoLoginEnabled = true;
            }
        }
        if (autoLoginEnabled) {
            tryAutoLogin();
        }
        autoLoginEnabled = true;
    }

    /**
     * Reads the current input each time. The error mapper may therefore pick phone or email
     * wording based on what is in the field when the error arrives, not when login started.
     */
    private boolean isPhoneLogin() {
        return StringUtils.isDigitsOnly(userNameInput.getText().toString());
    }

    /**
     * Codes 401 and 404 show a credentials error worded for phone or email. Code 0113 shows the
     * district message, and any other code shows the retry text.
     */
    private ErrorToast.ErrorMessageResolver createLoginErrorMapper() {
        return new ErrorToast.ErrorMessageResolver() {
            @Override
            public String resolveMessage(String resultCode) {
                String message = "";
                switch (resultCode) {
                    case "401":
                    case "404":
                        message = isPhoneLogin() ? getString(R.string.phone_or_pwd_error) : getString(R.string.email_or_pwd_error);
                        break;
                    case "0113":
                        message = getString(R.string.district_not_support);
                        break;
                    default:
                        message = getString(R.string.op_fail_please_retry);
                        break;
                }
                return message;
            }
        };
    }


    private String getCountryCode() {
        return area.getCountryCode();
    }

    private void tryAutoLogin() {
        checkLoginStatus();
    }

    /**
     * A check that fails only logs, leaving the user on this screen. A successful one either
     * redirects to profile setup or opens the measurement screen, and then finishes this screen.
     */
    private void checkLoginStatus() {
        accountManager.checkLogin(new IAccount.Callback() {
            public void handleError(ErrorCode errorCode) {
                // 未登录
                AppLogger.logDebug(TAG, "checkLogin: " + errorCode.getErrorMsg());
            }

            @Override
            public void onError(Object errorCode) {
                handleError((ErrorCode) errorCode);
            }

            @Override
            public void onSuccess(Object success) {
                onSuccess((String) success);
            }

            public void onSuccess(String success) {
                boolean isRedirected = redirectIfProfileIncomplete();
                AppLogger.logDebug(TAG, "checkLogin success, handled=" + isRedirected);
                if (!isRedirected) {
                    Activity activity = LoginActivity.this;
                    ECGMeasureActivity.start(activity);
                }
                finishLoginFlow();
            }
        });
    }

    /**
     * Returns true, after starting NewUserActivity, when no profile JSON is stored or the parsed
     * profile is reported incomplete. Otherwise it returns false and starts nothing.
     */
    private boolean redirectIfProfileIncomplete() {
        String profileJson = Keeper2.getUserProfile();
        AppLogger.logDebug(TAG, "checkUserProfile, profileJson=" + profileJson);
        boolean shouldRegisterInfo = true;
        if (!TextUtils.isEmpty(profileJson)) {
            UserProfile userProfile = GsonHelper.getInstance().getGson().fromJson(Keeper2.getUserProfile(), UserProfile.class);
            shouldRegisterInfo = ProfileDefaults.isProfileIncomplete(userProfile);
        }

        if (shouldRegisterInfo) {
            startActivity(new Intent(LoginActivity.this, NewUserActivity.class));
            return true;
        }
        return false;
    }

    /**
     * The empty observable completes straight away. finish() still runs on the main thread, on a
     * later turn of its message queue rather than inside the account callback.
     */
    private void finishLoginFlow() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) {
                e.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new DefaultObserver<Object>() {
            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    /**
     * Runs after any successful login. Bound devices are fetched synchronously on an io thread,
     * and the main thread then shows the result and runs the session check, which leads to
     * navigation.
     */
    private void handleLoginSuccess() {
        AppLogger.logDebug(TAG, "onLoginSuccessful");
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> e) throws JSONException {
                Keeper2.setLastSelectArea(area.getCountryCode());
                BindingDevice.BindingDeviceListWrapper bindDevicesWrapper = UserWebApi.getBindingDevices(accountManager.getCurrentUid());
                boolean hasMili = false;
                if (bindDevicesWrapper != null && bindDevicesWrapper.getItems() != null) {
                    AppLogger.logDebug(TAG, "bindingDevices=" + bindDevicesWrapper.getItems());
                    for (int index = 0; index < bindDevicesWrapper.getItems().size(); index++) {
                        BindingDevice bindingDevice = bindDevicesWrapper.getItems().get(index);
                        // The fields are overwritten for each matching device, so with several
                        // matches the last one in the list wins.
                        if (bindingDevice.getDeviceType() == DeviceType.MILI.getCode()) {
                            hasMili = true;
                            Keeper2.setBoundDevices(bindingDevice.getMacAddress());
                            Keeper2.setBoundDevicesTime(bindingDevice.getLastStatusUpdateTime());
                            Keeper2.setMainDeviceId(bindingDevice.getDeviceId());
                            // Malformed additional info throws JSONException, which goes to
                            // onError below. The loading dialog is then dismissed with no success
                            // toast and no navigation. optString returns "" when auth_key is
                            // missing.
                            JSONObject additionalInfo = new JSONObject(bindingDevice.getAdditionalInfo());
                            String authKey = additionalInfo.optString("auth_key");
                            Keeper2.setAuthKey(authKey);
                            AppLogger.logDebug(TAG, "keep authKey");
                        }
                    }
                }
                // When the list has no device of the MILI type, the stored user data is reset
                // instead.
                if (!hasMili) {
                    Keeper2.resetUserData();
                }

                e.onComplete();
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new DefaultObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                dismissLoading();
            }

            @Override
            public void onComplete() {
                dismissLoading();
                showToast(R.string.login_success, Toast.LENGTH_SHORT);
                // Starting the session check again is what moves the user on: it picks
                // NewUserActivity or ECGMeasureActivity and finishes this screen.
                tryAutoLogin();
            }
        });
    }
}
