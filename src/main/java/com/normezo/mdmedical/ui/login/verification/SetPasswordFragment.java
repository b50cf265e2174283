/*
 * Takes a new password and, depending on the type argument, registers a phone account, registers
 * an email account or changes the password after code verification. The submit button is enabled
 * only while the text passes the strength check and has no Chinese characters; onClick then checks
 * the network and the length and dispatches. Phone registration is two chained requests, and the
 * second uses the access value from the first. Successful phone registration and a first-step
 * failure both finish the host with result 1, while a password change finishes it with result 2.
 * After email registration control passes to RegActivity.
 */
package com.normezo.mdmedical.ui.login.verification;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.BaseFragment;
import com.normezo.mdmedical.ui.login.RegActivity;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.ErrorToast;
import com.normezo.mdmedical.utils.SpanUtils;
import com.normezo.mdmedical.utils.StringUtils;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginInfo;
import com.normezo.passport.entity.LoginToken;

public class SetPasswordFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "c";

    public static SetPasswordFragment newInstance(Bundle args) {
        SetPasswordFragment fragment = new SetPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private EditText passwordInput;
    private TextView tvPasswordRequire;
    private TextView tvSubmit;

    private AccountManager accountManager;
    private String phone;
    /**
     * Prefix joined in front of phone to form the phone user name.
     */
    private String code;
    private String email;
    private String countryCode;
    /**
     * Code produced by the verification screen; it is sent with phone registration and with the
     * password change.
     */
    private String verifyCode;
    private int type;

    private void bindViews(View view) {
        passwordInput = view.findViewById(R.id.password);
        tvPasswordRequire = view.findViewById(R.id.tv_password_require);
        // The requirement text gets two foreground colour spans together with two string
        // resources; how they map onto the text is decided by SpanUtils.
        tvPasswordRequire.setText(SpanUtils.applyStyles(
                new ForegroundColorSpan(Color.parseColor("#66000000")),
                new ForegroundColorSpan(Color.BLACK),
                getString(R.string.password_require),
                getString(R.string.password_require_key)));
        tvSubmit = view.findViewById(R.id.tv_submit);

        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every keystroke so the button follows the current text; the
                // 20-character limit is checked separately in onClick.
                tvSubmit.setEnabled(StringUtils.isStrongPassword(s.toString()) && !StringUtils.containsChinese(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 3、4：找回密码
        if (3 == type || 4 == type) {
            passwordInput.setHint(R.string.reset_password);
        }
        tvSubmit.setOnClickListener(this);
    }

    /**
     * Handles failures of email registration and of the second phone step. It does not finish the
     * host, so the user can retry.
     */
    private void onRegisterError(ErrorCode err) {
        dismissLoading();
        showToast(R.string.reg_fail_please_retry);
        AppLogger.logError(TAG, "error:" + err);
    }

    /**
     * Passes the access value from the response to RegActivity, which shows the next registration
     * page.
     */
    private void onEmailRegisterSuccess(LoginInfo info) {
        dismissLoading();
        AppLogger.logDebug(TAG, "onEmailRegisterSuccess: " + info.toString());
        showToast(R.string.activate_email_has_sent);
        if (getFragmentManager() != null && getActivity() != null) {
            RegActivity regActivity = (RegActivity) getActivity();
            regActivity.showRegAccessFragment(info.getAccess());
        }
    }

    /**
     * Finishes the host with result 1. It then stores the user id from the account service and
     * keeps the phone without its prefix as the login name, with an empty third-party marker.
     */
    private void onPhoneRegisterSuccess(Object result) {
        dismissLoading();
        AppLogger.logDebug(TAG, "onPhoneRegisterSuccess: " + result.toString());
        showToast(R.string.register_successful);
        if (getActivity() != null) {
            getActivity().setResult(1);
            getActivity().finish();
        }
        UserProfileManager.getInstance().setUserId(accountManager.getCurrentUid());
        Keeper2.setUserLoginName(phone);
        Keeper2.setLastLoginThirdParty("");
    }

    private void onResetPasswordError(ErrorCode err) {
        dismissLoading();
        // The resolver maps an error code string to a message; every code other than "400" gets
        // the generic reset failure text.
        new ErrorToast().showError(getActivity(), err, new ErrorToast.ErrorMessageResolver() {
            @Override
            public String resolveMessage(String errCode) {
                switch (errCode) {
                    case "400": // 新密码与原密码相同
                        return getString(R.string.new_pwd_same_with_old);
                    default:
                        return getString(R.string.reset_fail_please_retry);
                }
            }
        });
        AppLogger.logError(TAG, "error:" + err);
    }

    /**
     * Reached when the first phone registration step fails. Unlike onRegisterError, it finishes
     * the host with result 1.
     */
    private void onLoginFailed(Object result) {
        dismissLoading();
        AppLogger.logDebug(TAG, "onPhoneRegisterSuccess: " + result.toString());
        showToast(R.string.login_fail_please_retry);
        if (getActivity() != null) {
            getActivity().setResult(1);
            getActivity().finish();
        }
    }

    private void registerByEmail() {
        showLoading(getString(R.string.loading), false);
        // This toast is shown once the request succeeds.
        // The email serves as both user name and email, and no verification code is passed.
        accountManager.registrations(email, email, passwordInput.getText().toString().trim(), "", countryCode,
                new IAccount.Callback<LoginInfo, ErrorCode>() {
                    @Override
                    public void onSuccess(LoginInfo result) {
                        showToast(R.string.register_successful_sending_email);
                        onEmailRegisterSuccess(result);
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        onRegisterError(error);
                    }
                });
    }

    private void changePassword() {
        showLoading(getString(R.string.loading), false);
        // The user name is the email for type 4, else the country code plus phone. The code from
        // the previous screen goes in the last argument.
        accountManager.changePassword(type == 4 ? email : code + phone, passwordInput.getText().toString().trim(), new IAccount.Callback<String, ErrorCode>() {

            @Override
            public void onSuccess(String result) {
                onPasswordChanged();
            }

            @Override
            public void onError(ErrorCode error) {
                onResetPasswordError(error);
            }
        }, verifyCode);
    }

    /**
     * Registers with an empty email, the prefixed phone as the user name, the trimmed password and
     * verifyCode. On success registerIdV2 is called with the returned access and the country code,
     * and only that second success counts as registered.
     */
    private void registerByPhone() {
        showLoading(getString(R.string.loading), false);
        // The application context is taken before the request so the nested call does not need the
        // activity later.
        final Context appContext = getActivity().getApplicationContext();
        accountManager.registrations("", code + phone, passwordInput.getText().toString().trim(), verifyCode, countryCode, new IAccount.Callback<LoginInfo, ErrorCode>() {
            @Override
            public void onSuccess(LoginInfo result) {
                accountManager.registerIdV2(appContext, "normezo_phone", result.getAccess(), countryCode, new IAccount.Callback<LoginToken, ErrorCode>() {
                    @Override
                    public void onSuccess(LoginToken result) {
                        AppLogger.logDebug(TAG, "registerIdV2 success");
                        onPhoneRegisterSuccess(result);
                    }

                    @Override
                    public void onError(ErrorCode error) {
                        AppLogger.logError(TAG, "registerIdV2 error");
                        onRegisterError(error);
                    }
                });
            }

            @Override
            public void onError(ErrorCode error) {
                onLoginFailed(error);
            }
        });
    }

    private void onPasswordChanged() {
        dismissLoading();
        showToast(R.string.change_pwd_successful);
        if (getActivity() != null) {
            // Result 2 is used here, while both registration exits use 1.
            getActivity().setResult(2);
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Missing keys fall back to empty strings and type 1. With no arguments at all, the type
        // read in onCreateView remains, or 0.
        if (args != null) {
            phone = args.getString("param_phone", "");
            code = args.getString("param_code", "");
            countryCode = args.getString("param_country_code", "");
            verifyCode = args.getString("param_verify_code", "");
            type = args.getInt("param_type", 1);
            email = args.getString("param_email", "");
        }

        accountManager = AccountManager.getDefault(getActivity());
    }

    @Override
    public void onClick(View v) {
        // Starts as the network message and is replaced only by the length message; a dispatched
        // request returns before any toast. Example: with network, a 21-character password shows
        // the length toast, while a 20-character one starts a request. The length counts the
        // untrimmed text, while the requests send the trimmed text.
        int toastId = R.string.network_unable;
        if (checkNetwork()) {
            if (passwordInput.getText().toString().length() > 20) {
                toastId = R.string.pwd_must_shorter_than_20;
            } else {
                // 1:手机注册、2：邮箱注册、3:找回密码（手机）、4：找回密码（邮箱）
                switch (type) {
                    case 1:
                        registerByPhone();
                        break;
                    case 2:
                        registerByEmail();
                        break;
                    case 3:
                    case 4:
                        changePassword();
                        break;
                }
                // A type outside 1 to 4 also returns here, with no request and no toast.
                return;
            }
        }
        showToast(toastId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_password, container, false);

        // type is read here because bindViews sets the reset hint from it, and onActivityCreated
        // runs only after this method has returned.
        if (getArguments() != null) {
            type = getArguments().getInt("param_type", 1);
        }
        bindViews(view);

        return view;
    }

}
