package com.normezo.mdmedical;

import android.app.Application;
import android.content.Context;

import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.bluetooth2.DeviceStateListener;
import com.normezo.mdmedical.model.ModeState;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.CrashHandler;

import io.realm.Realm;

import org.greenrobot.eventbus.EventBus;

/**
 * The application: holds the context that the app's singletons read, and does the start-up that
 * nothing else does: the stored settings, the logger and crash handler, the database with its
 * migration, and the device manager, whose state it hands to the screens.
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
        DeviceManager.getInstance().init();
        // The screens follow the band through ModeState events: 2 authenticated, 1 connecting, 0
        // lost. The Bluetooth switch comes as a connection change (on) or a discovery (off).
        DeviceManager.getInstance().setStateListener(new DeviceStateListener() {
            @Override
            public void onConnectionChanged(boolean bluetoothOn) {
                EventBus.getDefault().post(new ModeState(1, true, bluetoothOn));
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
