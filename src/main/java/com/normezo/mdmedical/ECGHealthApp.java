package com.normezo.mdmedical;

import android.app.Application;
import android.content.Context;

import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.bluetooth2.DeviceStateListener;
import com.normezo.mdmedical.model.ModeState;
import com.normezo.mdmedical.receiver.ConnectivityReceiver;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.CrashHandler;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

/**
 * The application: holds the context that the app's singletons read, and does the start-up that
 * nothing else does: the stored settings, the logger and crash handler, the database with its
 * migration, the upload of saved recordings, and the device manager, whose band and Bluetooth states reach the screens as
 * ModeState events (mode 0 lost, 1 connecting, 2 connected, with Bluetooth on and Bluetooth
 * switched).
 */
public class ECGHealthApp extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        Keeper2.init(this);
        AppLogger.init(true, true, getFilesDir().getAbsolutePath());
        CrashHandler.install();
        Realm.init(this);
        RealmManager.getInstance().migrateRealm();
        EventBus.getDefault().register(new ConnectivityReceiver());
        DeviceManager.getInstance().init();
        DeviceManager.getInstance().setStateListener(new DeviceStateListener() {
            @Override
            public void onConnectionChanged(boolean bluetoothSwitchedOn) {
                EventBus.getDefault().post(new ModeState(1, true, bluetoothSwitchedOn));
            }

            @Override
            public void onDiscoveryResult(boolean bluetoothOff) {
                EventBus.getDefault().post(new ModeState(0, !bluetoothOff, bluetoothOff));
            }

            @Override
            public void onAuthenticated() {
                EventBus.getDefault().post(new ModeState(2, true, false));
            }
        });
    }
}
