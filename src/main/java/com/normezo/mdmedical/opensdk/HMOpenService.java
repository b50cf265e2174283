/*
 * Exposes ECG data to other apps over Binder. onBind hands out a stub whose onTransact first
 * resolves the caller's package from its uid and drops any transaction from a package not in
 * allowedPackages; only then does the stub dispatch registerCallback or stopEcg. A registered
 * callback is attached to the DeviceManager singleton obtained in onCreate, which must have run
 * before any binder call reaches ecgManager. Each batch of integer samples is scaled into floats
 * and pushed to the client.
 */
package com.normezo.mdmedical.opensdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.opensdk.ecg.EcgData;
import com.normezo.mdmedical.utils.AppLogger;

import java.util.HashSet;
import java.util.Set;

public class HMOpenService extends Service {
    private static final Set<String> allowedPackages = new HashSet<String>() {
        {
            add("com.xiaomi.hm.health.bletool");
            add("com.miui.tsmclient");
            add("com.normezo.assistdummy");
            add("com.normezo.assistant");
            add("sdktest.midong.normezo.com.midongsdktest");
        }
    };
    private Context service = null;

    private DeviceManager ecgManager;

    private boolean isAllowedCaller(String packName) {
        return allowedPackages.contains(packName);
    }

    private final IHMOpenService.IHMOpenServiceStub binder = new IHMOpenService.IHMOpenServiceStub() {
        @Override
        public void stopEcg() {
            ecgManager.setNotifyEnabled(true);
        }

        @Override
        public void registerCallback(EcgDataCallback callback) {
            if (callback == null) {
                throw new IllegalArgumentException("callback is null");
            }
            // One EcgData instance is reused for every batch of this subscription, with its values
            // replaced before each send; the type and clear arguments are not used.
            ecgManager.subscribeData(new DeviceManager.DataCallback() {
                EcgData ecgData = new EcgData();

                @Override
                public void onData(int type, int[] hValue, boolean clear) {
                    try {
                        ecgData.setValues(toFloatArray(hValue));
                        callback.onEcgData(ecgData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public boolean onTransact(int code, Parcel data,
                                  Parcel reply, int flags) throws RemoteException {

            // A null name or one absent from the set makes onTransact return false, so the stub
            // never dispatches the call and no reply is written.
            String app = getPackageManager().getNameForUid(
                    Binder.getCallingUid());

            AppLogger.logInfo("HMOpenService", "callingApp:" + app);

            // Only whitelisted packages may talk to this service
            if (!isAllowedCaller(app))
                return false;

            return super.onTransact(code, data, reply, flags);
        }
    };

    /**
     * Divides each sample by 1000, so 1234 becomes 1.234 and -500 becomes -0.5; an empty input
     * gives an empty array.
     */
    private static float[] toFloatArray(int[] hValue) {
        float[] floatArr = new float[hValue.length];
        for (int i = 0; i < floatArr.length; i++) {
            floatArr[i] = (float) hValue[i] / 1000;
        }
        return floatArr;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
        ecgManager = DeviceManager.getInstance();
    }
}
