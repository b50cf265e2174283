/*
 * Shows the screen after an email was sent, offering a resend link behind a 60-second countdown.
 * The arguments pick the flow: types 2 and 5 resend an activation mail after checking the account
 * status and may complete registration, while every other type, such as 4 from the reset screen,
 * sends the reset mail again. The countdown is an integer in LiveData that a Handler runnable
 * decrements once a second, and onChanged swaps the countdown label for the resend link when it
 * reaches zero. Completing activation either calls registerIdV2 and finishes the host RegActivity
 * with result 1, or for type 5 skips registration and finishes with result 3.
 */
package com.normezo.mdmedical.ui.login.verification;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.BaseFragment;
import com.normezo.mdmedical.ui.login.RegActivity;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.ErrorToast;
import com.normezo.mdmedical.utils.SpanUtils;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginToken;

public class ActivateEmailFragment extends BaseFragment implements Observer<Integer>, View.OnClickListener {
    private static final String TAG = "a";
    private AccountManager accountManager;
    private TextView resendLaterText;
    private TextView emailText;
    private TextView doneText;
    private TextView resendText;
    private TextView cancelText;
    private TextView retrievingText;
    private TextView titleText;
    private ImageView emailIcon;

    private String regAccess;
    private String dialCode;
    private String countryCode;
    private String email;
    private int flowType;

    /**
     * 用于向邮箱重新发送邮件的倒计时
     */
    private MutableLiveData<Integer> countdownState;
    /**
     * Created lazily in startResendCountdown and shared by every tick; onDestroyView clears its
     * queue.
     */
    private Handler handler;

    /**
     * Arguments are read in onActivityCreated, after bindViews has run in onCreateView, so the
     * views exist before they are configured.
     */
    public static ActivateEmailFragment newInstance(Bundle args) {
        ActivateEmailFragment fragment = new ActivateEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void bindViews(View view) {
        titleText = view.findViewById(R.id.tv_title);
        emailIcon = view.findViewById(R.id.iv_email);
        cancelText = view.findViewById(R.id.tv_cancel);
        resendText = view.findViewById(R.id.tv_resend);
        retrievingText = view.findViewById(R.id.tv_retrieving);
        resendLaterText = view.findViewById(R.id.tv_resend_later);
        emailText = view.findViewById(R.id.tv_email);
        doneText = view.findViewById(R.id.tv_done);

        resendText.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        doneText.setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activate_email, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Missing keys fall back to empty strings and type 2; with no Bundle at all the fields
        // keep their Java defaults, so flowType is 0 and email null. The reset screen passes no
        // param_reg_access, so regAccess is empty there.
        Bundle args = getArguments();
        if (args != null) {
            dialCode = args.getString("param_code", "");
            countryCode = args.getString("param_country_code", "");
            email = args.getString("param_email", "");
            regAccess = args.getString("param_reg_access", "");
            flowType = args.getInt("param_type", 2);
        }

        accountManager = AccountManager.getDefault(getActivity());

        // The countdown starts as soon as the page appears, so resend stays hidden for the first
        // 60 seconds.
        countdownState = new MutableLiveData<>();
        countdownState.observe(this, this);
        startResendCountdown();
        // 4: 邮箱重置密码流程
        if (4 == flowType) {
            // With tv_done hidden in flow 4, checkEmailActivated and therefore
            // completeRegistration cannot be reached from the done button in this flow.
            emailText.setVisibility(View.GONE);
            retrievingText.setVisibility(View.GONE);
            doneText.setVisibility(View.GONE);

            cancelText.setText(R.string.back_to_login);
        } else {
            // The address is appended to the label's inflated text before styling, so this must
            // run only once per view; a second run on the same view would append it again.
            ForegroundColorSpan foregroundColorSpanGrey = new ForegroundColorSpan(Color.parseColor("#66000000"));
            ForegroundColorSpan foregroundColorSpanBlack = new ForegroundColorSpan(Color.parseColor("#000000"));
            CharSequence mailString = SpanUtils.applyStyles(
                    foregroundColorSpanGrey, foregroundColorSpanBlack,
                    emailText.getText().toString() + " " + email, email);
            emailText.setText(mailString);
        }
    }

    /**
     * Used for every flow except 2 and 5. Success restarts the 60-second countdown; failure leaves
     * the resend link visible for another try.
     */
    private void sendResetEmail() {
        if (!checkNetwork()) {
            Toast.makeText(getActivity(), getString(R.string.network_unable), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        showLoading(getString(R.string.sending), false);
        //  重新发送重置密码邮件
        accountManager.resetPassword(email, new IAccount.Callback<String, ErrorCode>() {
            @Override
            public void onSuccess(String s) {
                dismissLoading();
                AppLogger.logDebug(TAG, "resetPassword" + s);
                startResendCountdown();
                Toast.makeText(getActivity(), getString(R.string.confirm_email_sent), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                dismissLoading();
                AppLogger.logDebug(TAG, "resetPassword error " + errorCode);
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.send_email_fail_please_retry),
                                Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    /**
     * There is no network check here; its only caller, checkEmailThenLogin, has already checked.
     * Loading is shown again because that caller dismissed its own dialog first.
     */
    private void resendConfirmationEmail() {
        showLoading(getString(R.string.sending), false);

        accountManager.resendConfirmation(email, new IAccount.Callback<String, ErrorCode>() {
            @Override
            public void onSuccess(String s) {
                dismissLoading();
                startResendCountdown();
                Toast.makeText(getActivity(), getString(R.string.activate_email_has_sent),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(ErrorCode errorCode) {
                dismissLoading();
                Toast.makeText(getActivity(), getString(R.string.send_email_fail_please_retry),
                                Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void checkEmailThenLogin() {
        // 检查账号状态：已激活则走登录流程，否则重新发送激活邮件
        if (!checkNetwork()) {
            Toast.makeText(getActivity(), getString(R.string.network_unable), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        showLoading(getString(R.string.loading), false);

        accountManager.checkUserNameStatus(email, countryCode, new IAccount.Callback<String, ErrorCode>() {
            @Override
            public void onSuccess(String s) {
                // Loading is dismissed before completeRegistration, so the registerIdV2 request
                // that may follow runs with no loading dialog.
                dismissLoading();
                AppLogger.logDebug(TAG, "checkEmailAddress" + s);
                if (String.valueOf(200).equals(s)) {
                    Toast.makeText(getActivity(), R.string.account_already_confirm_and_login, Toast.LENGTH_SHORT)
                            .show();
                    completeRegistration();
                } else {
                    resendConfirmationEmail();
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                dismissLoading();
                AppLogger.logDebug(TAG, "checkEmailAddress error " + errorCode);
                Toast.makeText(getActivity(), errorCode.getErrorMsg(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void checkEmailActivated() {
        if (!checkNetwork()) {
            Toast.makeText(getActivity(), getString(R.string.network_unable), Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        showLoading(getString(R.string.loading), false);

        accountManager.checkUserNameStatus(email, countryCode, new IAccount.Callback<String, ErrorCode>() {
            @Override
            public void onSuccess(String s) {
                AppLogger.logDebug(TAG, "checkEmailAddress" + s);
                // Unlike checkEmailThenLogin, loading stays up on status "200" and is dismissed by
                // completeRegistration or its callbacks, so the dialog covers the registration
                // request.
                if (String.valueOf(200).equals(s)) {
                    completeRegistration();
                } else {
                    dismissLoading();
                    Toast.makeText(getActivity(), R.string.email_remain_inactivate, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                dismissLoading();
                AppLogger.logDebug(TAG, "checkEmailAddress error " + errorCode);
                Toast.makeText(getActivity(), errorCode.getErrorMsg(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void completeRegistration() {
        // 无注册凭证时直接结束页面
        if (5 == flowType) {
            // Flow 5 ends here with result 3 and records the email as the login name, without
            // calling registerIdV2.
            AppLogger.logDebug(TAG, "Without access, finish");
            dismissLoading();
            Toast.makeText(getActivity(),
                    R.string.account_already_confirm_and_login,
                    Toast.LENGTH_SHORT).show();
            if (getActivity() != null) {
                RegActivity regActivity = (RegActivity) getActivity();
                regActivity.setResult(3);
                regActivity.finish();
            }
            Keeper2.setUserLoginName(email);
            return;
        }

        // The error callback uses this application context both for the toast and for looking up
        // the message text.
        final Context appContext = getActivity().getApplicationContext();
        // Registration sends regAccess from the arguments and the country code; on success the
        // current uid becomes the profile user id and the email the login name, and the
        // third-party login marker is cleared before finishing.
        accountManager.registerIdV2(appContext, "normezo", regAccess, countryCode,
                new IAccount.Callback<LoginToken, ErrorCode>() {
                    @Override
                    public void onSuccess(LoginToken loginToken) {
                        AppLogger.logDebug(TAG, "registerIdV2 success, mAccountManager.getCurrentUid()=" + accountManager.getCurrentUid());
                        UserProfileManager.getInstance().setUserId(accountManager.getCurrentUid());
                        Keeper2.setUserLoginName(email);
                        Keeper2.setLastLoginThirdParty("");
                        finishWithSuccess();
                        dismissLoading();
                    }

                    @Override
                    public void onError(ErrorCode errorCode) {
                        AppLogger.logWarn(TAG, "registerIdV2 error");
                        dismissLoading();
                        ErrorToast errorToast = new ErrorToast();
                        errorToast.showError(appContext,
                                        errorCode,
                                        new ErrorToast.ErrorMessageResolver() {
                                            @Override
                                            public String resolveMessage(String errorCode) {
                                                int str;
                                                switch (errorCode) {
                                                    // Only "0113" gets the district-not-supported text;
                                                    // every other code shows the generic retry text.
                                                    case "0113":
                                                        str = R.string.district_not_support;
                                                        break;
                                                    default:
                                                        str = R.string.op_fail_please_retry;
                                                        break;
                                                }
                                                return appContext.getString(str);
                                            }
                                        });
                    }
                });
    }

    /**
     * Finishes the host with result 1, distinct from the 3 that flow 5 sets, so the two endings
     * are told apart by result code.
     */
    private void finishWithSuccess() {
        Toast.makeText(getActivity(), getString(R.string.activate_successful),
                Toast.LENGTH_SHORT).show();
        if (getActivity() != null) {
            RegActivity regActivity = (RegActivity) getActivity();
            regActivity.setResult(1);
            regActivity.finish();
        }
    }

    @Override
    public void onDestroyView() {
        // Removing every pending message stops the countdown runnable, which would otherwise keep
        // reposting itself each second after the view is gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    /**
     * 启动60s倒计时，60s内不允许再次触发发送邮件
     */
    private void startResendCountdown() {
        // Example: 60 is set now; one second later the runnable sets 59 and reposts itself each
        // second until it sets 0 about 60 seconds later, then stops. The resend link that leads to
        // a restart is only visible at 0, after the previous chain has stopped reposting.
        countdownState.setValue(60);
        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Integer currentState = countdownState.getValue();
                // A null value ends the chain, because nothing is reposted.
                if (currentState != null) {
                    Integer countdownSeconds = currentState - 1;
                    countdownState.setValue(countdownSeconds);

                    if (countdownSeconds <= 0) {
                        handler.removeCallbacks(this);
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onChanged(Integer countdownSeconds) {
        if (countdownSeconds == null) {
            return;
        }
        if (countdownSeconds <= 0) {
            resendLaterText.setVisibility(View.GONE);
            // 倒计时结束前重置倒计时时间，否则无法进行第二次倒计时
            resendLaterText.setText(getString(R.string.resend_after_several_sec,
                    String.valueOf(60)));
            resendText.setVisibility(View.VISIBLE);
        } else {
            // 重发邮件倒计时
            resendText.setVisibility(View.GONE);
            resendLaterText.setVisibility(View.VISIBLE);
            // Each tick writes the remaining seconds into the formatted resource, for example 59
            // one second after a start.
            resendLaterText.setText(getString(R.string.resend_after_several_sec, String
                    .valueOf(countdownSeconds)));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancel) {
            // 在RegActivity中连续返回两步，否则直接关闭页面
            FragmentActivity activity = getActivity();
            if (getFragmentManager() != null && activity != null) {
                if (activity instanceof RegActivity) {
                    for (int i = 0; i < 2; i++) {
                        activity.onBackPressed();
                    }
                } else {
                    // ResetPwdActivity is not a RegActivity, so in the reset flow cancel closes
                    // the whole reset screen.
                    activity.finish();
                }
            }
        } else if (v.getId() == R.id.tv_resend) {
            // Flows 2 and 5 check the account status first; every other flow, including reset flow
            // 4, sends the reset mail again to the same address.
            if (2 == flowType
                    || 5 == flowType) {
                // 发送激活邮件
                checkEmailThenLogin();
            } else {
                sendResetEmail();
            }
        } else if (v.getId() == R.id.tv_done) {
            // Done is hidden in flow 4, so this runs only for the other flows.
            checkEmailActivated();
        }
    }
}
