package com.normezo.mdmedical.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ble.data.AccelerometerData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;
import com.normezo.mdmedical.bluetooth.SensorDataListener;
import com.normezo.mdmedical.bluetooth2.DeviceManager;
import com.normezo.mdmedical.bluetooth2.DeviceManagerJobsTest;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.web.model.HealthInfo;
import com.normezo.mdmedical.web.model.HealthRequest;
import com.normezo.mdmedical.web.model.ResultDataRequest;
import com.normezo.mdmedical.web.model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @After
    public void forgetBand() throws ReflectiveOperationException {
        new DeviceManagerJobsTest().forgetBand();
    }

    @Test
    public void recordsTheLiveEcgToAFileAndAnalysesIt() throws Exception {
        Keeper2.init(RuntimeEnvironment.getApplication());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceManager manager = DeviceManager.getInstance();
        assertTrue(DeviceManagerJobsTest.connect(true, new ArrayList<>()));

        SensorDataDealTask<EcgData> task = new SensorDataDealTask<>();
        task.setFileNames("1700000000", "7-1700000000-ecg.txt");
        task.start();
        CountDownLatch tenSeconds = new CountDownLatch(10 * 250);
        assertTrue(manager.startTask(new SensorDataListener() {
            @Override public void onSampleData(List<EcgData> samples, boolean continuous) {
                task.enqueue(samples);
                samples.forEach(s -> tenSeconds.countDown());
            }
            @Override public void onValueData(List<PpgData> values) { }
            @Override public void onAccelerometerData(List<AccelerometerData> values) { }
        }, true));
        assertTrue(tenSeconds.await(20, TimeUnit.SECONDS));
        manager.completePending(false);
        task.stopTask();
        task.join();

        UserProfile profile = new UserProfile();
        profile.setHealthInfo(new HealthInfo());
        profile.setBirthday("1990-05");
        ResultDataRequest result = new ResultDataRequest();
        result.setHealth(new HealthRequest());
        DataCollection collection = new DataCollection();
        HealthcareManager.getInstance().analyzeHealth("1700000000/7-1700000000-ecg.txt", profile, result, collection);

        assertEquals(72, result.getHealth().getHeartRate(), 2);
        assertEquals(66, result.getHealth().getFatigue(), 6); // the RMSSD of the band's 800/866 ms beats
        assertEquals(0, collection.realmGet$noisyPercent());
        assertTrue(collection.realmGet$rrPeaks() >= 11);
    }
}
