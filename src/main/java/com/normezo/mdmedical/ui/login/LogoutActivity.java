/*
 * Shows the signed-in account's phone number or email and signs the user out. onCreate looks up
 * two login types in order. onLogout asks the account manager to log out; on success it finishes
 * this screen, opens LoginActivity and clears the cached user data, and on failure it logs and
 * toasts the error.
 */
package com.normezo.mdmedical.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.BaseActivity;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.UserProfileManager;
import com.normezo.passport.AccountManager;
import com.normezo.passport.ErrorCode;
import com.normezo.passport.IAccount;
import com.normezo.passport.entity.LoginInfo;

public class LogoutActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "LogoutActivity";

    private TextView userNameText;
    private AccountManager accountManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);

        userNameText = (TextView) findViewById(R.id.user_name);
        accountManager = AccountManager.getDefault(this);
        LoginInfo phoneInfo = accountManager.getCurrentLoginInfo("normezo_phone");
        if (phoneInfo != null) {
            userNameText.setText(phoneInfo.getPhoneNumber());
        }
        // The email lookup runs second, so when both records exist the label shows the email
        // rather than the phone number.
        LoginInfo emailInfo = accountManager.getCurrentLoginInfo("normezo");
        if (emailInfo != null) {
            userNameText.setText(emailInfo.getEmail());
        }
    }

    @Override
    public void onClick(View v) {
    }

    public void onLogout(View view) {
        accountManager.logout(this, new IAccount.Callback() {
            public void handleError(ErrorCode errorCode) {
                AppLogger.logError(TAG, "logout " + errorCode);
                Toast.makeText(getApplicationContext(), errorCode.getErrorMsg(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(Object errorCode) {
                handleError((ErrorCode) errorCode);
            }

            @Override
            public void onSuccess(Object success) {
                onSuccess((String) success);
            }

            // This screen is finished before LoginActivity starts, so back navigation does not
            // return here; the cached profile data is cleared afterwards.
            public void onSuccess(String success) {
                AppLogger.logDebug(TAG, "logout " + success);
                finish();
                startActivity(new Intent(getApplicationContext(), LoginActivity.class));
                UserProfileManager.getInstance().clearUserData();
            }
        });
    }
}
