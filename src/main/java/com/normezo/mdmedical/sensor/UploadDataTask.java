/*
 * Walks the DataCollection records in Realm that are not yet synced, oldest first, and uploads
 * each one's zipped ECG and accelerometer files. It then updates the server state of probe
 * fragments and can mark one group invalid. run opens a Realm and keeps it in a field so that the
 * ECG upload's success callback can set isSynced inside a transaction, and it closes the Realm
 * after the loop. A record is skipped while offline, when it is no longer valid, or on a mobile
 * network when it does not allow mobile uploads. getHandler lazily creates one background
 * HandlerThread that every caller shares.
 */
package com.normezo.mdmedical.sensor;

import android.os.Handler;
import android.os.HandlerThread;

import com.google.gson.JsonObject;
import com.normezo.mdmedical.ECGHealthApp;
import com.normezo.mdmedical.bluetooth.DeviceSource;
import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.utils.NetworkUtils;
import com.normezo.mdmedical.utils.StringUtils;
import com.normezo.mdmedical.viewmodel2.EcgRepository;
import com.normezo.mdmedical.web.EcgUploadWebApi;
import com.normezo.mdmedical.web.FileWebApi;
import com.normezo.mdmedical.web.UploadCallback;
import com.normezo.mdmedical.web.model.SensorData;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Collections;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the data collections that are not synced to the cloud yet.
 */
public class UploadDataTask implements Runnable {

    private static final String TAG = "e";
    /**
     * Set at the start of run and used by the success callback in uploadEcgAndPpg to write
     * isSynced.
     */
    private Realm realm;

    // Group id whose data collection is marked invalid after upload; only used when > 0.
    private long invalidCreatedAt;

    /**
     * With this constructor invalidCreatedAt stays 0, so the invalid-marking step never runs.
     */
    public UploadDataTask() {
    }

    public UploadDataTask(long invalidCreatedAt) {
        this.invalidCreatedAt = invalidCreatedAt;
    }

    private static volatile Handler handler;
    public static Handler getHandler() {
        // Double-checked locking: the volatile field makes sure other threads see a fully built
        // Handler, and the second check stops two threads from each starting a thread.
        if (handler == null) {
            synchronized (UploadDataTask.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("UploadDataTask_HandlerThread");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }
        return handler;
    }


    private void updateToInvalid(long createdAt) {
        AppLogger.logInfo(TAG, StringUtils.formatLocale("updateToInvalid, createdAt=%d, mInvalidCreatedAt=%d", createdAt, invalidCreatedAt));
        // The DefaultObserver subscribes, so the result is not inspected here.
        new EcgRepository().updateToInvalid(createdAt).subscribe(new DefaultObserver());
    }

    private void uploadEcgAndPpg(final DataCollection collection) {
        AppLogger.logDebug(TAG, "uploadEcgAndPpg");
        EcgUploadWebApi.uploadEcgFile(collection, new UploadCallback() {
            @Override
            public void onSuccess() {
                // Only success marks the record synced, and the write is done inside a Realm
                // transaction as Realm needs. On failure the record stays unsynced and is picked
                // up again by a later run.
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        collection.realmSet$isSynced(true);
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                AppLogger.logWarn(TAG, msg);
            }
        });
    }

    private void uploadAcc(DataCollection collection) {
        AppLogger.logDebug(TAG, "uploadAcc");
        String accZipPath = FileUtils.getAccZipPath(Keeper2.getUserId(), collection);
        JsonObject params = new JsonObject();
        params.addProperty("fileName", FileUtils.getFileNameFromPath(accZipPath));
        params.addProperty("fileType", "SENSOR_DATA");

        try {
            SensorData sensorData = new SensorData();
            sensorData.deviceId = Keeper2.getMainDeviceId();
            sensorData.deviceSource = DeviceSource.MILI_ROCKY.getValue();
            sensorData.taggingFiles = Collections.singletonList(new SensorData.TaggingFiles());
            // Multiplies createdAt by 1000, so for example 1500 becomes 1500000.
            sensorData.startBehaviorTime = collection.realmGet$createdAt() * 1000;

            // Serializes with Gson, reparses with org.json, and converts back into a Gson
            // JsonObject. If a JSONException is thrown, sensorData is left out and the request
            // still goes ahead.
            JSONObject jsonObject = new JSONObject(GsonHelper.getInstance().getGson().toJson(sensorData));
            params.add("sensorData", GsonHelper.getInstance().convertJsonObject(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // This is a two-step upload: first request an access URI with the metadata, then send the
        // zip bytes to the returned putURI. A null result skips the upload. This path never
        // changes isSynced.
        JsonObject result = FileWebApi.requestFileAccessUri(Keeper2.getUserId(), "com.example.ecgapp", params);
        if (result != null) {
            String uri = result.get("putURI").getAsString();
            ResponseBody body = FileWebApi.uploadFile(uri, FileUtils.readFileToBytes(accZipPath));
            if (body != null) {
                AppLogger.logDebug(TAG, "uploadAcc success, responseBody=" + body);
            }
        }
    }

    private void updateToValid(DataCollection collection) {
        if (collection != null && MeasureContentType.isProbeFragment(collection.realmGet$measureType())) {
            new EcgRepository().updateFirstChestBySelfCloud(collection).subscribe(new DefaultObserver());
        }
    }

    @Override
    public void run() {
        realm = RealmManager.getRealm();
        // Sorting by createdAt ascending uploads the oldest records first.
        RealmResults<DataCollection> resultList = realm
                .where(DataCollection.class)
                .equalTo("isSynced", false)
                .findAllSorted("createdAt", Sort.ASCENDING);
        AppLogger.logInfo(TAG, "saveUnSyncEcgToCloud start, to upload size=" + resultList.size());
        for (DataCollection dc : resultList) {
            if (dc == null) {
                AppLogger.logInfo(TAG, "DataCollection not found");
                return;
            }
            // The network is checked for each record, so if the connection drops partway through,
            // the remaining records are skipped rather than failing.
            if (!NetworkUtils.isNetworkConnected(ECGHealthApp.getAppContext())) {
                // Offline: the item stays unsynced.
                continue;
            }
            if (!dc.isValid()) {
                AppLogger.logInfo(TAG, "DataCollection is invalid, may be deleted");
                continue;
            }
            if (!dc.realmGet$allowMobile() && NetworkUtils.isMobileNetwork(ECGHealthApp.getAppContext())) {
                AppLogger.logWarn(TAG, "upload not allow under mobile network, dc.createdAt=" + dc.realmGet$createdAt());
                continue;
            }
            // Both zips are attempted before anything is decided. If one is missing, that is only
            // logged, and the other file is still uploaded.
            boolean ecgExists = FileUtils.zipEcgData(dc);
            boolean accExists = FileUtils.zipAccData(dc);
            if (!ecgExists || !accExists) {
                AppLogger.logInfo(TAG, "saveUnSyncEcgToCloud, files not ready. ecgExists=" + ecgExists + ", accExists=" + accExists + ", dc=" + dc);
            }

            AppLogger.logInfo(TAG, "Try upload dataCollection=" + dc + "\nt=" + Thread.currentThread().getName());
            if (ecgExists) {
                uploadEcgAndPpg(dc);
            }
            if (accExists) {
                uploadAcc(dc);
            }
            // updateToValid checks the probe-fragment type again and also checks for null.
            if (MeasureContentType.isProbeFragment(dc.realmGet$measureType())) {
                updateToValid(dc);
            }
            // For example, with invalidCreatedAt 42 and a record whose groupId is 42, that
            // record's createdAt is sent to updateToInvalid.
            if (invalidCreatedAt > 0 && invalidCreatedAt == dc.realmGet$groupId()) {
                updateToInvalid(dc.realmGet$createdAt());
            }
        }
        realm.close();
    }
}
