package com.normezo.mdmedical.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.NetworkUtils;

/** Registered by the main screen for network changes; it logs whether the network is up. */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLogger.logInfo("ConnectivityReceiver", "network available=" + NetworkUtils.isNetworkAvailable(context));
    }
}
