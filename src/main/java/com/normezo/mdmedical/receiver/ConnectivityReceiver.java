package com.normezo.mdmedical.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.sensor.NotifyQueue;
import com.normezo.mdmedical.sensor.UploadDataTask;
import com.normezo.mdmedical.task.BgTaskManager;
import com.normezo.mdmedical.utils.NetworkUtils;

import org.greenrobot.eventbus.Subscribe;

/**
 * When the network comes (back), runs the work that waits for it: the queued background tasks and
 * the upload of the recordings not synced yet; the same when a recording has been saved
 * (SensorTaskManager's NotifyQueue event, which ECGHealthApp subscribes it to).
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkConnected(context)) {
            BgTaskManager.getInstance().drainTasks();
            UploadDataTask.getHandler().post(new UploadDataTask());
        }
    }

    @Subscribe
    public void onEvent(NotifyQueue saved) {
        onReceive(ECGHealthApp.getAppContext(), null);
    }
}
