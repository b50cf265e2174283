/*
 * Collects a six-character verification code, checks it with the account service and hands the
 * code returned by the server to the host registration or password-reset screen. Typing goes into
 * one hidden EditText, whose watcher copies each character into six display boxes and submits once
 * six are present. The type argument decides which request runs to verify the code and which runs
 * to re-request it. A LiveData countdown is lowered once a second by a Handler and observed by
 * this fragment, which switches between the wait label and the resend link. onCreateView must bind
 * the views and install the watcher before onActivityCreated reads the arguments and starts the
 * first countdown.
 */
package com.normezo.mdmedical.ui.login.verification;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.BaseFragment;
import com.normezo.mdmedical.ui.login.RegActivity;
import com.normezo.mdmedical.ui.login.ResetPwdActivity;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DisplayUtils;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.SmsCode;

import java.util.ArrayList;

public class CaptchaFragment extends BaseFragment implements Observer<Integer>, View.OnClickListener {

    private static final String TAG = "b";

    private String phone;
    private String email;
    /**
     * Prefix joined in front of phone to form the phone user name (code + phone) for every account
     * request.
     */
    private String code;
    /**
     * Passed on its own only to checkUserNameStatus; the other requests use the code + phone form.
     */
    private String countryCode;
    private EditText hiddenInput;
    private EditText codeInput1;
    private EditText codeInput2;
    private EditText codeInput3;
    private EditText codeInput4;
    private EditText codeInput5;
    private EditText codeInput6;

    private TextView tvHasSent;
    private TextView tvPhone;
    private TextView tvResendLater;
    private TextView tvResend;

    /**
     * The six display boxes in on-screen order; the box at index i shows character i of the hidden
     * input.
     */
    private ArrayList<EditText> codeInputs;
    /**
     * Seconds left before a resend is allowed; every change reaches onChanged, which swaps the
     * labels.
     */
    private MutableLiveData<Integer> countdown;
    /**
     * Created lazily by startCountdown; onDestroyView drops its pending ticks.
     */
    private Handler handler;
    private AccountManager accountManager;
    /**
     * Selects the flow from 1 to 4. It stays 0 when there are no arguments, and then submitCode
     * and resendCode do nothing.
     */
    private int type;

    public static CaptchaFragment newInstance(Bundle params) {
        CaptchaFragment fragment = new CaptchaFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * @param type code的类型，1-注册的手机号的、2-注册的邮箱的、3-找回密码的手机号的、4-找回密码的邮箱的
     */
    private void proceedWithCode(int type, String code) {
        // Empties the boxes and the hidden input before handing off, so the typed code does not
        // stay on screen.
        clearCodeInputs();
        // Only a RegActivity or ResetPwdActivity host receives the code; under any other host the
        // only effect is the cleared boxes.
        if (getActivity() instanceof RegActivity) {
            RegActivity regActivity = (RegActivity) getActivity();
            if (regActivity != null) {
                regActivity.showVerifyFragment(code, type);
            }
        } else if (getActivity() instanceof ResetPwdActivity) {
            ResetPwdActivity resetPwdActivity = (ResetPwdActivity) getActivity();
            if (resetPwdActivity != null) {
                resetPwdActivity.openSetPasswordPage(code, type);
            }
        }
    }

    /**
     * The six boxes and the resend link all go to onClick; typing itself is handled by the hidden
     * input's watcher, installed in initCodeInputs.
     */
    private void bindViews(View view) {
        tvHasSent = view.findViewById(R.id.tv_has_sent);
        tvPhone = view.findViewById(R.id.tv_phone_num);
        hiddenInput = view.findViewById(R.id.et_hidden);
        codeInput1 = view.findViewById(R.id.et_code_1);
        codeInput2 = view.findViewById(R.id.et_code_2);
        codeInput3 = view.findViewById(R.id.et_code_3);
        codeInput4 = view.findViewById(R.id.et_code_4);
        codeInput5 = view.findViewById(R.id.et_code_5);
        codeInput6 = view.findViewById(R.id.et_code_6);

        tvResend = view.findViewById(R.id.tv_resend);
        tvResendLater = view.findViewById(R.id.tv_resend_later);

        tvResend.setOnClickListener(this);
        codeInput1.setOnClickListener(this);
        codeInput2.setOnClickListener(this);
        codeInput3.setOnClickListener(this);
        codeInput4.setOnClickListener(this);
        codeInput5.setOnClickListener(this);
        codeInput6.setOnClickListener(this);
    }

    /**
     * Verifies the typed code for the register scene. On success the code returned by the server,
     * not the typed one, goes on with type 1 for phone or 2 for email. On failure a toast asks for
     * the code again, and the boxes are already empty because submitCode cleared them.
     */
    private void verifyRegisterCode(final boolean usePhone) {
        // secretKey：
        // 1. email–＞注册邮箱地址
        // 2. phone–＞注册的手机号（需要拼接手机区号）
        final String secretKey;
        if (usePhone) {
            secretKey = code + phone;
        } else {
            secretKey = email;
        }

        showLoading(getString(R.string.loading), false);
        // getCaptchaInput is evaluated here, synchronously, so the code is read before submitCode
        // goes on to clear the boxes.
        accountManager.verfyCode(secretKey, "register", getCaptchaInput(), new IAccount.Callback<SmsCode, ErrorCode>() {
            @Override
            public void onSuccess(SmsCode result) {
                dismissLoading();
                AppLogger.logDebug(TAG, "result.getCode()=" + result.getCode());
                proceedWithCode(usePhone ? 1 : 2, result.getCode());
            }

            @Override
            public void onError(ErrorCode error) {
                dismissLoading();
                Toast.makeText(getActivity(), R.string.verify_code_error_input_again, Toast.LENGTH_SHORT).show();
                AppLogger.logError(TAG, "error.getErrorMsg()=" + error.getErrorMsg());
            }
        });
    }

    /**
     * Same as verifyRegisterCode, but with the findPassword scene, and with type 3 or 4 passed on.
     */
    private void verifyFindPasswordCode(final boolean usePhone) {
        // secretKey：
        // 1. email–＞注册邮箱地址
        // 2. phone–＞注册的手机号（需要拼接手机区号）
        final String secretKey;
        if (usePhone) {
            secretKey = code + phone;
        } else {
            secretKey = email;
        }
        showLoading(getString(R.string.loading), false);
        accountManager.verfyCode(secretKey, "findPassword", getCaptchaInput(), new IAccount.Callback<SmsCode, ErrorCode>() {
            @Override
            public void onSuccess(SmsCode result) {
                dismissLoading();
                AppLogger.logDebug(TAG, "result.getCode()=" + result.getCode());
                proceedWithCode(usePhone ? 3 : 4, result.getCode());
            }

            @Override
            public void onError(ErrorCode error) {
                dismissLoading();
                Toast.makeText(getActivity(), R.string.verify_code_error_input_again, Toast.LENGTH_SHORT).show();
                AppLogger.logError(TAG, "error.getErrorMsg()=" + error.getErrorMsg());
            }
        });
    }

    /**
     * Re-request step for the registration types. It asks the service about the user name, which
     * is the prefixed phone or the email. A 200 result shows the already-registered toast and
     * starts no countdown. An error code of 404 restarts the countdown. Any other error shows a
     * phone or email failure toast.
     */
    private void checkUserAndSendCode(final boolean usePhone) {
        showLoading(getString(R.string.loading), false);
        accountManager.checkUserNameStatus(usePhone ? code + phone : email, countryCode, new IAccount.Callback<String, ErrorCode>() {
            @Override
            public void onSuccess(String result) {
                AppLogger.logDebug(TAG, "send code onSuccess: " + result);
                dismissLoading();
                // Only 200 is acted on; any other success result just closes the loading dialog.
                if (Integer.valueOf(result) == 200) {
                    Toast.makeText(getActivity(), R.string.phone_already_registered, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ErrorCode error) {
                AppLogger.logDebug(TAG, "send code error: " + error.getErrorCode() + " message: " + error.getErrorMsg());
                dismissLoading();
                // Error codes arrive as strings, so 404 is compared as the text "404".
                if (error.getErrorCode().equals(String.valueOf(404))) {
                    startCountdown();
                } else {
                    Toast.makeText(getActivity(), usePhone ? R.string.send_fail_please_retry : R.string.send_email_fail_please_retry, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Re-request step for the reset types. It calls resetPassword with the prefixed phone or the
     * email and restarts the 60-second countdown on success. On failure it shows a failure toast
     * for phone or email.
     */
    private void resetPasswordSendCode(final boolean usePhone) {
        final String userName;
        if (usePhone) {
            userName = code + phone;
        } else {
            userName = email;
        }
        showLoading(getString(R.string.loading), false);
        accountManager.resetPassword(userName, new IAccount.Callback<String, ErrorCode>() {

            @Override
            public void onSuccess(String result) {
                AppLogger.logDebug(TAG, "send code onSuccess: " + result);
                dismissLoading();
                startCountdown();
            }

            @Override
            public void onError(ErrorCode error) {
                AppLogger.logDebug(TAG, "send code error: " + error.getErrorCode() + " message: " + error.getErrorMsg());
                dismissLoading();
                Toast.makeText(getActivity(), usePhone ? R.string.send_fail_please_retry : R.string.send_email_fail_please_retry, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The boxes cannot take focus, so the keyboard always types into the hidden input. They stay
     * clickable so that onClick can reopen the keyboard.
     */
    private void initCodeInputs() {
        codeInputs = new ArrayList<>();
        codeInputs.add(codeInput1);
        codeInputs.add(codeInput2);
        codeInputs.add(codeInput3);
        codeInputs.add(codeInput4);
        codeInputs.add(codeInput5);
        codeInputs.add(codeInput6);
        for (int i = 0; i < codeInputs.size(); i++) {
            EditText et = codeInputs.get(i);
            et.setFocusable(false);
            et.setClickable(true);
            et.setFocusableInTouchMode(false);
        }
        hiddenInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds all six boxes from the whole text on every change. Example: s = "123"
                // gives boxes one to three showing 1, 2 and 3, marked selected, and boxes four to
                // six empty and unselected. Characters past the sixth are not shown.
                for (int i = 0; i < 6; i++) {
                    EditText currentET = codeInputs.get(i);
                    currentET.setText((i < s.length()) ? s.subSequence(i, i + 1) : "");
                    currentET.setSelected(!TextUtils.isEmpty(currentET.getText().toString()));
                }
                // Submits only when exactly six characters are present, so deleting back to five
                // does not submit again.
                if (s.length() == codeInputs.size()) {
                    submitCode();
                }
                AppLogger.logDebug(TAG, "getCaptchaInput: " + getCaptchaInput());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void submitCode() {
        // Without network it shows a toast and returns early, leaving the typed code in place for
        // a retry.
        if (!checkNetwork()) {
            Toast.makeText(getActivity(), getString(R.string.network_unable), Toast.LENGTH_SHORT).show();
            return;
        }
        switch (type) {
            case 1:
                verifyRegisterCode(true);
                break;
            case 2:
                verifyRegisterCode(false);
                break;
            case 3:
                verifyFindPasswordCode(true);
                break;
            case 4:
                verifyFindPasswordCode(false);
                break;
        }
        // Clearing runs right after the request starts, not in its callbacks, so the boxes are
        // empty whether verification succeeds or fails, and the keyboard is raised for the next
        // try.
        clearCodeInputs();
        DisplayUtils.showSoftInput(getActivity());
    }

    // type：1:手机注册、2：邮箱注册、3:找回密码（手机）、4：找回密码（邮箱）
    private void resendCode() {
        // Types 1 and 2 go through the user name check, types 3 and 4 through resetPassword, and
        // any other value does nothing.
        switch (type) {
            case 1:
                checkUserAndSendCode(true);
                break;
            case 2:
                checkUserAndSendCode(false);
                break;
            case 3:
                resetPasswordSendCode(true);
                break;
            case 4:
                resetPasswordSendCode(false);
                break;
        }
    }

    /**
     * Joins the box texts in order; for example, with three boxes filled it returns three
     * characters.
     */
    private String getCaptchaInput() {
        StringBuilder builder = new StringBuilder();
        for (EditText et : codeInputs) {
            builder.append(et.getText().toString());
        }
        return builder.toString();
    }

    /**
     * Marks the first box selected as the next position and refocuses the hidden input, so typing
     * starts again from the first character.
     */
    private void clearCodeInputs() {
        for (EditText et : codeInputs) {
            et.setText("");
            et.setSelected(false);
        }
        codeInput1.setSelected(true);
        hiddenInput.setText("");
        hiddenInput.requestFocus();
    }

    /**
     * Sets 60 and posts a tick one second later. Each tick subtracts one and reposts itself until
     * the value reaches 0, so sixty ticks after the start onChanged receives 0.
     */
    private void startCountdown() {
        countdown.setValue(60);

        if (handler == null) {
            handler = new Handler();
        }
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Integer i = countdown.getValue();
                if (i != null) {
                    i -= 1;
                    countdown.setValue(i);
                    if (i <= 0) {
                        // No repost happens at zero, which ends the chain of ticks.
                        handler.removeCallbacks(this);
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onChanged(Integer countdown) {
        if (countdown == null) {
            return;
        }
        // At zero the wait label is hidden and reset to the 60-second text for the next round, and
        // the resend link appears. Above zero only the wait label shows; for example, 45 shows the
        // text for 45 seconds.
        if (countdown <= 0) {
            tvResendLater.setVisibility(View.GONE);
            tvResendLater.setText(getString(R.string.resend_after_several_sec, String.valueOf(60)));
            tvResend.setVisibility(View.VISIBLE);
        } else {
            tvResend.setVisibility(View.GONE);
            tvResendLater.setVisibility(View.VISIBLE);
            tvResendLater.setText(getString(R.string.resend_after_several_sec, String.valueOf(countdown)));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Arguments are read here, after onCreateView has bound tvPhone. Missing keys fall back to
        // empty strings and type 1.
        Bundle args = getArguments();
        if (args != null) {
            phone = args.getString("param_phone", "");
            code = args.getString("param_code", "");
            countryCode = args.getString("param_country_code", "");
            email = args.getString("param_email", "");
            type = args.getInt("param_type", 1);
        }
        tvPhone.setText((type == 2 || type == 4) ? email : phone);
        // The LiveData has to exist and be observed before startCountdown calls setValue on it.
        // Observing with this fragment as the owner ties the updates to the fragment's lifecycle.
        countdown = new MutableLiveData<>();
        countdown.observe(this, this);
        startCountdown();

        accountManager = AccountManager.getDefault(getActivity());
        // The keyboard is forced visible only when the hidden input actually took focus and the
        // fragment is attached.
        if (hiddenInput.requestFocus() && getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        DisplayUtils.showSoftInput(getActivity());
    }

    @Override
    public void onClick(View v) {
        // Tapping a box only reopens the keyboard, because the boxes cannot take focus. The resend
        // link, visible only once the countdown is at zero, clears the code, reopens the keyboard
        // and calls resendCode.
        switch (v.getId()) {
            case R.id.et_code_1:
            case R.id.et_code_2:
            case R.id.et_code_3:
            case R.id.et_code_4:
            case R.id.et_code_5:
            case R.id.et_code_6:
                DisplayUtils.showSoftInput(getActivity());
                break;
            case R.id.tv_resend:
                clearCodeInputs();
                DisplayUtils.showSoftInput(getActivity());
                resendCode();
                break;
        }
    }

    @Override
    public void onDestroyView() {
        // Removes every pending countdown tick so that none runs after the views are gone.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_captcha, container, false);
        // Binding and the watcher must be in place here, because onActivityCreated uses tvPhone
        // and hiddenInput.
        bindViews(view);
        initCodeInputs();
        return view;
    }

}
