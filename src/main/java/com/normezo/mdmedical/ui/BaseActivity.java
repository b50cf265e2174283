/*
 * Base screen that the other activities extend. It wraps the context in the app's chosen locale,
 * turns on the action bar's up arrow, sets the title and routes the up button to the parent
 * activity or back. It keeps one loading dialog at a time with its message, builds centered
 * confirm dialogs, shows toasts and holds an optional screen wake lock. It subscribes to the
 * default EventBus in onCreate and unsubscribes in onDestroy, so an EmptyRecord posted in between
 * recreates the screen.
 */
package com.normezo.mdmedical.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.normezo.mdmedical.LocaleContextWrapper;
import com.normezo.mdmedical.R;
import com.normezo.mdmedical.model.EmptyRecord;
import com.normezo.mdmedical.ui.customization.dialog.LoadingDialog;
import com.normezo.mdmedical.ui.customization.dialog.MessageDialog;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.LocaleUtils;
import com.normezo.mdmedical.utils.NetworkUtils;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BaseActivity extends AppCompatActivity {
    private static final String TAG = "a";
    private LoadingDialog loadingDialog;
    private String loadingMessage = "";
    private PowerManager.WakeLock wakeLock;

    /**
     * Positive-button order: the callback runs while the dialog is still shown, then the dialog
     * closes; a null callback just closes it.
     */
    private static void runThenDismiss(Runnable runnable, DialogFragment dialog, View v) {
        if (runnable != null)
            runnable.run();
        dialog.dismiss();
    }

    /**
     * The negative button uses the reverse order: the dialog closes first, then the optional
     * callback runs.
     */
    private static void dismissThenRun(Runnable runnable, DialogFragment dialog, View v) {
        dialog.dismiss();
        if (runnable != null)
            runnable.run();
    }

    private void setActivityLabel() {
        if (getSupportActionBar() != null) {
            // The title is taken from NetworkUtils.getLabel; nothing happens when the theme has no
            // action bar.
            String label = NetworkUtils.getLabel(BaseActivity.this);
            AppLogger.logDebug(TAG, "label=" + label);
            getSupportActionBar().setTitle(label);
        }
    }

    /**
     * tag is the fragment tag under which the dialog is added to the support fragment manager, so
     * it can be found there later.
     */
    protected MessageDialog showConfirmDialog(String title, String body, String positive, String nagitive, Runnable positiveRun, Runnable nagitiveRun, String tag) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder();
        builder.setTitle(title);
        builder.setMessage(body);
        builder.setNegativeButton(nagitive, (dialog, v) -> {
            dismissThenRun(nagitiveRun, dialog, v);
        });
        builder.setPositiveButton(positive, (dialog, v) -> {
            runThenDismiss(positiveRun, dialog, v);
        });
        builder.setGravity(Gravity.CENTER);
        MessageDialog msgDialog = builder.build();
        msgDialog.show(getSupportFragmentManager(), tag);
        return msgDialog;
    }

    protected void showToast(int msgTextResource, int duration) {
        // Skips the toast once the activity is finishing or destroyed, so late callbacks show
        // nothing for a screen that is going away.
        if (isFinishing() || isDestroyed())
            return;
        Toast toast = Toast.makeText(this, msgTextResource, duration);
        toast.show();
    }

    public void showLoading(String msg) {
        showLoading(msg, false);
    }

    public void showLoading(String msg, boolean cancelable) {
        // Only one loading dialog exists at a time: while one is showing, further calls are
        // ignored, including their message and cancelable flag.
        if (loadingDialog != null)
            return;
        loadingDialog = LoadingDialog.newInstance(msg);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.show(getSupportFragmentManager(), LoadingDialog.TAG);
        this.loadingMessage = msg;
    }

    @Override
    protected void attachBaseContext(Context baseContext) {
        Locale locale = LocaleUtils.getAppLocale();
        AppLogger.logDebug(TAG, "Context locale is " + locale.getCountry());
        // Wrapping before super.attachBaseContext makes every resource this activity loads resolve
        // against the locale from LocaleUtils.
        Context newContext = LocaleContextWrapper.wrap(baseContext, locale);
        super.attachBaseContext(newContext);
    }

    protected void showToastResId(int msgTextResource) {
        showToast(msgTextResource, 0);
    }

    public void dismissLoading() {
        // The reference is cleared only when the dialog is attached to a fragment manager, and
        // dismissAllowingStateLoss lets it close even after the activity state is saved. The
        // message resets in every case.
        if (loadingDialog != null && loadingDialog.getFragmentManager() != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
        loadingMessage = "";
    }

    /** The screen's action bar, or null when the theme has none. */
    public ActionBar getTitleBar() {
        return getSupportActionBar();
    }

    public String getLoadingMessage() {
        return this.loadingMessage;
    }

    protected boolean isNetworkAvailable() {
        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            return true;
        }
        return false;
    }

    protected void acquireWakeLock() {
        // Releasing first drops any earlier lock and sets wakeLock to null, so each call creates
        // and acquires a fresh lock tagged with the concrete class name.
        releaseWakeLock();
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // The flags keep the screen fully on, turn it on at acquire time and keep it lit
            // briefly after release. The lock has no timeout and stays held until releaseWakeLock.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, getClass().getSimpleName());
        }
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    protected void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        wakeLock = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set right after super.onBackPressed so that going back uses the slide animations instead
        // of the default transition.
        overridePendingTransition(R.anim.move_left_in_activity, R.anim.move_right_out_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.appbar_back_icon_white);
        }
        setActivityLabel();
        registerEventBus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyRecord emptyRecord) {
        // Any EmptyRecord posted on the default bus rebuilds every registered screen on the main
        // thread; the action bar title is then reset from getTitle.
        recreate();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getTitle());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The parent intent comes from the declared parent activity. If this screen runs
                // outside the app's own task, a new task with the parent's back stack is started.
                // With no declared parent, home acts like back.
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                if (upIntent != null) {
                    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                        TaskStackBuilder.create(this)
                                .addNextIntentWithParentStack(upIntent)
                                .startActivities();
                    } else {
                        // This activity is part of the application's task, so simply
                        // navigate up to the hierarchical parent activity.
                        NavUtils.navigateUpTo(this, upIntent);
                    }
                } else {
                    onBackPressed();
                }
                return true;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 注册EventBus
     */
    protected void registerEventBus() {
        // The check avoids EventBus's error on registering the same subscriber twice. Registration
        // works for every subclass because onEvent gives each one a subscriber method.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 取消注册
     */
    protected void unregisterEventBus() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
