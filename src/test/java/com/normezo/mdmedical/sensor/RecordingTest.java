/*
 * Records 10 s of the band's live ECG through SensorTaskManager, saves it, and then analyses the
 * saved file again with HealthcareManager. ECG samples reach the recorder through feedEcgData and
 * PPG values through dispatchBatch, while a latch counts samples until 2500 have arrived. After
 * that the stream and the measurement are stopped, the writers are let finish, and the data is
 * saved, in that order. The user id and profile are put into Keeper2 before recording.
 */
package com.normezo.mdmedical.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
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
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.web.model.HealthInfo;
import com.normezo.mdmedical.web.model.HealthRequest;
import com.normezo.mdmedical.web.model.ResultDataRequest;
import com.normezo.mdmedical.web.model.UserProfile;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    @After
    public void forgetBand() throws ReflectiveOperationException {
        // The teardown works on the singletons, so calling it on a new instance is enough.
        new DeviceManagerJobsTest().forgetBand();
    }

    @Test
    public void recordsTheLiveEcgToFilesAndAnalysesIt() throws Exception {
        Keeper2.init(RuntimeEnvironment.getApplication());
        Keeper2.setUserId("7");
        Keeper2.setUserProfile("{\"birthday\":\"1990-05\",\"gender\":1,\"height\":170,\"weight\":60}");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DeviceManager manager = DeviceManager.getInstance();
        assertTrue(DeviceManagerJobsTest.connect(true, new ArrayList<>()));

        SensorTaskManager recorder = SensorTaskManager.getInstance();
        recorder.startDataDealTask(false);
        // There are 2500 counts, one per ECG sample: 10 s at 250 samples per second.
        CountDownLatch tenSeconds = new CountDownLatch(10 * 250);
        assertTrue(manager.startTask(new SensorDataListener() {
            @Override public void onSampleData(List<EcgData> samples, boolean continuous) {
                recorder.feedEcgData(samples);
                samples.forEach(s -> tenSeconds.countDown());
            }
            @Override public void onValueData(List<PpgData> values) { recorder.dispatchBatch(values); }
            @Override public void onAccelerometerData(List<AccelerometerData> values) { }
        }, true));
        assertTrue(tenSeconds.await(20, TimeUnit.SECONDS));
        // The stream stops first and the measurement after it, so no new samples are fed while the
        // writers finish.
        manager.completePending(false);
        recorder.stopMeasurement(false);
        // The cast relies on the recorder's executor being a ThreadPoolExecutor, and only active
        // tasks are waited for, not queued ones.
        ThreadPoolExecutor writers = (ThreadPoolExecutor) recorder.executor;
        while (writers.getActiveCount() > 0) { // the file tasks write their last batch
            Thread.onSpinWait();
        }
        // Saving only after the writers are idle means the files are complete when the collection
        // records their name.
        recorder.saveData(false);

        DataCollection saved = recorder.currentCollection;
        assertEquals("HEART", saved.realmGet$measureType());
        assertEquals(0, saved.realmGet$noisyPercent());
        // At 72 bpm about 12 beats fall in 10 s, and at least 11 peaks are required.
        assertTrue(saved.realmGet$rrPeaks() >= 11);
        // The PPG file sits beside the ECG file, named by replacing -ecg with -ppg, and must not
        // be empty.
        assertTrue(new File(FileUtils.getAppRootPath(), saved.realmGet$fileName().replace("-ecg", "-ppg")).length() > 0);

        // the upload analyses the file again for the heart values it sends
        UserProfile profile = new UserProfile();
        profile.setHealthInfo(new HealthInfo());
        ResultDataRequest result = new ResultDataRequest();
        result.setHealth(new HealthRequest());
        // Analyses the file named in the saved collection and writes the heart values into the
        // result's health request.
        HealthcareManager.getInstance().analyzeHealth(saved.realmGet$fileName(), profile, result, new DataCollection());
        // The tolerance is 72 ± 2 bpm: beats alternating 800 and 866 ms average 833 ms, and 60000
        // / 833 ≈ 72.
        assertEquals(72, result.getHealth().getHeartRate(), 2);
        assertEquals(66, result.getHealth().getFatigue(), 6); // the RMSSD of the band's 800/866 ms beats
    }
}
