/*
 * Binds HMOpenService in-process and checks that the live ECG stream goes only to an allowed
 * calling package, as packets of millivolt values. Transactions are built by hand with the
 * interface token, and the calling uid and its package name are set through Robolectric's binder
 * and package manager shadows. The band is connected first through DeviceManagerJobsTest.connect,
 * and that class's teardown is reused.
 */
package com.normezo.mdmedical.opensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import com.normezo.mdmedical.bluetooth2.DeviceManagerJobsTest;
import com.normezo.mdmedical.opensdk.ecg.EcgData;
import com.normezo.mdmedical.session.Keeper2;

@RunWith(RobolectricTestRunner.class)
public class HMOpenServiceTest {
    /**
     * This must match the interface token the service checks, or its transactions are refused.
     */
    private static final String DESCRIPTOR = "com.normezo.mdmedical.opensdk.IHMOpenService";

    @After
    public void forgetBand() throws ReflectiveOperationException {
        // The teardown works on the singletons, so calling it on a new instance is enough.
        new DeviceManagerJobsTest().forgetBand();
    }

    /** Another app's callback, putting the millivolts of each packet it gets into received. */
    public static EcgDataCallback.EcgDataCallbackStub client(LinkedBlockingQueue<float[]> received) {
        return new EcgDataCallback.EcgDataCallbackStub() {
            @Override
            public void onEcgData(EcgData ecgData) {
                // Parcels the packet and reads a float array back from its start, so the test
                // relies on that being the first thing EcgData writes.
                Parcel parcel = Parcel.obtain();
                ecgData.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                received.add(parcel.createFloatArray());
            }

            @Override
            public IBinder asBinder() {
                // Returning the stub itself lets writeStrongBinder pass this object, so calls in
                // the same process reach onEcgData directly.
                return this;
            }
        };
    }

    /**
     * Code 1 carries the callback binder after the token, while other codes send the token alone;
     * the result is transact's return value, which the test treats as accepted or refused.
     */
    public static boolean call(IBinder service, int code, IBinder callback) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        if (code == 1) {
            data.writeStrongBinder(callback);
        }
        return service.transact(code, data, Parcel.obtain(), 0);
    }

    @Test
    public void servesTheEcgStreamToAnAllowedAppAndRefusesOthers() throws Exception {
        Keeper2.init(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        assertTrue(DeviceManagerJobsTest.connect(true, new ArrayList<>()));
        IBinder service = Robolectric.setupService(HMOpenService.class).onBind(new Intent());
        LinkedBlockingQueue<float[]> received = new LinkedBlockingQueue<>();
        EcgDataCallback.EcgDataCallbackStub client = client(received);

        // Uid 10077 is first given a package name that is not allowed, so subscribing must return
        // false and no packet may arrive within 300 ms.
        ShadowBinder.setCallingUid(10077);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(10077, "com.example.other");
        assertFalse(call(service, 1, client));
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));

        // The same uid with an allowed package name is accepted.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setNameForUid(10077, "com.normezo.assistant");
        assertTrue(call(service, 1, client));
        float[] millivolts = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(millivolts);
        // Each packet holds 9 values, all between -0.5 and 1.5 mV.
        assertEquals(9, millivolts.length);
        for (float v : millivolts) {
            assertTrue("mV, was " + v, v > -0.5f && v < 1.5f);
        }
        // Code 2 takes no callback and must also succeed.
        assertTrue(call(service, 2, null));
    }
}
