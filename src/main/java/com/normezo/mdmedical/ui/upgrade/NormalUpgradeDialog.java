/*
 * Hosts the upgrade prompt as a MessageDialog fragment in R.id.container, built from the extras
 * set by ApkUpgradeUtils.startUpgradeDialog. Pressing update on Wi-Fi calls installOrDownload
 * directly; without Wi-Fi, a second confirmation dialog is added on top first. forceTag changes
 * the behaviour throughout: the close button is hidden, back does nothing, the activity stays open
 * after the update starts, and ECGMeasureActivity is started with "exit" set to true.
 */
package com.normezo.mdmedical.ui.upgrade;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.normezo.mdmedical.R;
import com.normezo.mdmedical.ui.ECGMeasureActivity;
import com.normezo.mdmedical.ui.customization.dialog.MessageDialog;
import com.normezo.mdmedical.utils.NetworkUtils;

public class NormalUpgradeDialog extends FragmentActivity {
    private String apkUrl;
    /**
     * Read once in onCreate from "force_tag" with a default of false; the button and back handlers
     * branch on it.
     */
    private boolean forceTag;
    private String versionName;
    private String changeLog;

    private void closeDialog() {
        finish();
    }

    /**
     * The dialog is added rather than replaced, so the main upgrade dialog stays underneath in the
     * same container.
     */
    private void showNoWifiDialog() {
        MessageDialog.MessageDialogBuilder nonWifiDialogBuilder = new MessageDialog.MessageDialogBuilder();
        nonWifiDialogBuilder.setMessage(getString(R.string.upgrade_no_wifi_msg));
        nonWifiDialogBuilder.setPositiveButton(getString(R.string.upgrade_continue_upgrade), new MessageDialog.OnButtonClickListener() {

            @Override
            public void onClick(DialogFragment dialog, View v) {
                // For an optional upgrade the activity finishes first. The application context
                // goes to installOrDownload, so the call does not depend on this activity.
                if (!forceTag) {
                    closeDialog();
                }
                ApkUpgradeUtils.installOrDownload(getApplicationContext(), forceTag, apkUrl);
                if (forceTag) {
                    Intent intent = new Intent(NormalUpgradeDialog.this, ECGMeasureActivity.class);
                    intent.putExtra("exit", true);
                    startActivity(intent);
                }
            }
        });
        nonWifiDialogBuilder.setNegativeButton(getString(R.string.upgrade_cancel), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, View v) {
                // Declining a forced upgrade starts ECGMeasureActivity with exit set to true
                // before closing; declining an optional one only closes.
                if (forceTag) {
                    Intent intent = new Intent(NormalUpgradeDialog.this, ECGMeasureActivity.class);
                    intent.putExtra("exit", true);
                    startActivity(intent);
                }

                closeDialog();
            }
        });

        MessageDialog dialogFragment = nonWifiDialogBuilder.build();
        getSupportFragmentManager().beginTransaction().add(R.id.container, dialogFragment).commit();
    }

    @Override
    public void onBackPressed() {
        if (!forceTag) {
            closeDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dialog);

        Intent intent = getIntent();
        apkUrl = intent.getStringExtra("apk_url");
        versionName = intent.getStringExtra("version_name");
        changeLog = intent.getStringExtra("change_log");
        forceTag = intent.getBooleanExtra("force_tag", false);

        // Touches outside the window do not finish the activity, so leaving depends on the buttons
        // and the back handling.
        setFinishOnTouchOutside(false);

        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
        View contentView = getLayoutInflater().inflate(R.layout.upgrade_dialog_custom, null, false);
        builder.setCustomView(contentView);
        TextView version = (TextView) contentView.findViewById(R.id.version_tv);
        TextView change_log = (TextView) contentView.findViewById(R.id.change_log);
        change_log.setMovementMethod(ScrollingMovementMethod.getInstance());
        View version_close = contentView.findViewById(R.id.version_close);
        // A forced upgrade offers no close button, while an optional one finishes the activity
        // from it.
        if (forceTag) {
            version_close.setVisibility(View.GONE);
        } else {
            version_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeDialog();
                }
            });
        }

        version.setText(versionName);
        change_log.setText(changeLog);

        builder.setNeutralButton(getString(R.string.upgrade_dialog_update_btn), new MessageDialog.OnButtonClickListener() {
            @Override
            public void onClick(DialogFragment dialog, View v) {
                // Only a Wi-Fi connection starts the upgrade directly; any other state asks for
                // confirmation first.
                if (NetworkUtils.isWifiConnected(getApplicationContext())) {
                    if (!forceTag) {
                        closeDialog();
                    }
                    ApkUpgradeUtils.installOrDownload(getApplicationContext(), forceTag, apkUrl);
                    if (forceTag) {
                        Intent intent = new Intent(NormalUpgradeDialog.this, ECGMeasureActivity.class);
                        intent.putExtra("exit", true);
                        startActivity(intent);
                    }
                } else {
                    showNoWifiDialog();
                }
            }
        });
        MessageDialog dialogFragment = builder.build();
        // At creation, replace makes the main dialog the only fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, dialogFragment).commit();
    }
}
