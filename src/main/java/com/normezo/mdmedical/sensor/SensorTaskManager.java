/*
 * Runs one measurement session at a time through a process-wide singleton that owns background
 * writer tasks for accelerometer, activity, PPG and ECG samples on a cached thread pool. The
 * session state lives in fields shared by every method: start and end times, directory base names,
 * per-sensor file names, measureType, groupId and isOnline. startDataDealTask or waitUntilEmpty
 * fixes the file names and then starts tasks. enqueue, dispatchBatch and feedEcgData hand batches
 * to whichever task is running, and stopMeasurement or flushQueue stops the tasks and sets
 * endTime. saveData then analyses the ECG file and stores a DataCollection in Realm from those
 * same fields. Separate methods pack per-minute activity samples into per-day sport payloads and
 * query unsynced collections for zip size, mobile permission and the last low-peak measurement.
 */
package com.normezo.mdmedical.sensor;

import android.util.Base64;

import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.ui.ECGMeasureActivity;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.BioIdUtils;
import com.normezo.mdmedical.utils.DateUtils;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.GsonHelper;
import com.normezo.mdmedical.viewmodel2.EcgRepository;
import com.normezo.mdmedical.web.EcgUploadWebApi;
import com.normezo.mdmedical.web.model.HealthInfo;
import com.normezo.mdmedical.web.model.SportData;
import com.normezo.mdmedical.web.model.SportMetaData;
import com.normezo.mdmedical.web.model.SportValueData;
import com.normezo.mdmedical.web.model.UserProfile;

import app.ble.data.AccelerometerData;
import app.ble.data.ActivityData;
import app.ble.data.EcgData;
import app.ble.data.PpgData;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SensorTaskManager {

    /**
     * The start methods create a task only while this pool is not shut down; otherwise they return
     * the field's previous value, which may be null.
     */
    ExecutorService executor = Executors.newCachedThreadPool();

    private SensorDataDealTask<AccelerometerData> accTask;
    private SensorDataDealTask<ActivityData> actTask;
    private SensorDataDealTask<PpgData> ppgTask;
    private SensorDataDealTask<EcgData> ecgTask;
    private long startTime;
    private long endTime;

    /**
     * Base names are directory names built from a start time in seconds. File names follow
     * userId-time-kind.txt, and the task writes to the file under its base directory.
     */
    private String accBaseName = null;
    private String actBaseName = null;
    private String ppgBaseName = null;
    private String ecgBaseName = null;
    private String accFileName = null;
    private String actFileName = null;
    private String ppgFileName = null;
    private String ecgFileName = null;

    /**
     *  used for upload info
     */
    private boolean isOnline;
    /**
     * measureType, groupId and isOnline are copied into each DataCollection that fillCollection
     * creates. The values set in this class are "HEART", "CHEST_HEART" and "CHEST_HEART_SUBTYPE".
     */
    private String measureType = "HEART";
    private long groupId;
    /**
     * Holds the Realm object created by the most recent fillCollection call; saveData reads it
     * after the transaction to log and upload it.
     */
    DataCollection currentCollection;

    private static volatile SensorTaskManager instance = null;

    /**
     * Lazily creates the single instance; because the method and the inner block both lock,
     * concurrent first calls end up sharing one object.
     */
    public static synchronized SensorTaskManager getInstance() {
        if (instance == null) {
            synchronized (SensorTaskManager.class) {
                if (instance == null) {
                    instance = new SensorTaskManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only measure types that MeasureContentType.isProbeFragment accepts are sent through
     * EcgRepository. The observable is subscribed with a DefaultObserver, so this method does not
     * wait for the result.
     */
    private void uploadProbeData(DataCollection dataCollection) {
        if (dataCollection != null && MeasureContentType.isProbeFragment(dataCollection.realmGet$measureType())) {
            new EcgRepository().updateFirstChestDb(dataCollection).subscribe(new DefaultObserver());
        }
    }

    /**
     * Must run inside a Realm transaction because it calls createObject. Times are stored in
     * seconds, so with startTime 10,000 ms and endTime 40,000 ms, createdAt is 10 and stopTime 40.
     * For probe-group types totalDurationSec is 30 and totalRrPeaks copies rrPeaks; other types
     * store 0 in both.
     */
    private void fillCollection(DataCollection tmp, Realm realm) {
        currentCollection = realm.createObject(DataCollection.class);
        currentCollection.realmSet$createdAt(startTime/1000);
        currentCollection.realmSet$stopTime(endTime/1000);

        currentCollection.realmSet$fileName(ecgBaseName + "/" + ecgFileName);
        currentCollection.realmSet$fileDir(ecgBaseName);
        currentCollection.realmSet$withFilter(Keeper2.getFilter(ECGMeasureActivity.class.getSimpleName()));

        currentCollection.realmSet$isForBioIdRegistration(false);
        currentCollection.realmSet$isForBioIdVerification(false);
        currentCollection.realmSet$localId(UUID.randomUUID().toString());
        currentCollection.realmSet$bioIdStatus(BioIdUtils.INVALID_VALUE);
        currentCollection.realmSet$measureType(measureType);

        String userId = Keeper2.getUserId();
        currentCollection.realmSet$userId(userId);
        currentCollection.realmSet$isOnline(isOnline);
        currentCollection.realmSet$groupId(groupId);
        currentCollection.realmSet$allowMobile(false);
        currentCollection.realmSet$rrPeaks(tmp.realmGet$rrPeaks());
        currentCollection.realmSet$noisyPercent(tmp.realmGet$noisyPercent());
        currentCollection.realmSet$noisySection(tmp.realmGet$noisySection());
        currentCollection.realmSet$totalDurationSec(MeasureContentType.isProbeGroup(measureType) ? (endTime - startTime) / 1000 : 0);
        currentCollection.realmSet$totalRrPeaks(MeasureContentType.isProbeGroup(measureType) ? tmp.realmGet$rrPeaks() : 0);
    }

    /**
     * Each minute uses three bytes in total and one byte in hr. Only the first minutes*3 and
     * minutes bytes are copied and Base64-encoded without line breaks. For example, minutes 600 to
     * 605 copy 15 and 5 bytes. Each day gets one SportValueData covering startMinute to endMinute.
     */
    private void fillSportMetaData(SportMetaData sportMetaData, String date, int source,
                                   int startMinute, int endMinute, byte[] total, byte[] hr) {
        int minutes = endMinute - startMinute;
        int getTotalLength = minutes * 3;
        byte[] validTotal = new byte[getTotalLength];
        System.arraycopy(total, 0, validTotal, 0, getTotalLength);
        String finalTotal = Base64.encodeToString(validTotal, Base64.NO_WRAP);

        byte[] validHr = new byte[minutes];
        System.arraycopy(hr, 0, validHr, 0, minutes);
        String finalHr = Base64.encodeToString(validHr, Base64.NO_WRAP);

        sportMetaData.setDate(date);
        sportMetaData.setSource(source);
        sportMetaData.setSummary("summary");

        List<SportValueData> sportValueDatas = new ArrayList<>();
        SportValueData sportValueData = new SportValueData();
        sportValueData.setStart(startMinute);
        sportValueData.setStop(endMinute);
        sportValueData.setValue(finalTotal);
        sportValueData.setHeartRateData(finalHr);
        sportValueDatas.add(sportValueData);

        sportMetaData.setValues(sportValueDatas);
    }

    /**
     * Each call builds a new task from the current accelerometer names and overwrites accTask.
     * Names must therefore be set before this is called.
     */
    private synchronized SensorDataDealTask<AccelerometerData> startAccTask() {
        if (!executor.isShutdown()) {
            accTask = new SensorDataDealTask<>();
            accTask.setName("AccDealTask");
            accTask.setFileNames(accBaseName, accFileName);
            executor.submit(accTask);
        }
        return accTask;
    }

    /**
     * Stops the task, interrupts it and clears the field, so later enqueue calls for this sensor
     * are dropped until a new task starts.
     */
    private synchronized void stopAccTask() {
        if (accTask != null) {
            accTask.stopTask();
            accTask.interrupt();
            accTask = null;
        }
    }

    private synchronized SensorDataDealTask<ActivityData> startActTask() {
        if (!executor.isShutdown()) {
            actTask = new SensorDataDealTask<>();
            actTask.setName("ActDealTask");
            actTask.setFileNames(actBaseName, actFileName);
            executor.submit(actTask);

        }
        return actTask;
    }

    private synchronized void stopActTask() {
        if (actTask != null) {
            actTask.stopTask();
            actTask.interrupt();
            actTask = null;
        }
    }

    private synchronized SensorDataDealTask<PpgData> startPpgTask() {
        if (!executor.isShutdown()) {
            ppgTask = new SensorDataDealTask<>();
            ppgTask.setName("PpgDealTask");
            ppgTask.setFileNames(ppgBaseName, ppgFileName);
            executor.submit(ppgTask);
        }
        return ppgTask;
    }

    private synchronized void stopPpgTask() {
        if (ppgTask != null) {
            ppgTask.stopTask();
            ppgTask.interrupt();
            ppgTask = null;
        }
    }

    private synchronized SensorDataDealTask startEcgTask() {
        if (!executor.isShutdown()) {
            ecgTask = new SensorDataDealTask<>();
            ecgTask.setName("EcgDealTask");
            ecgTask.setFileNames(ecgBaseName, ecgFileName);
            executor.submit(ecgTask);
        }
        return ecgTask;
    }

    private synchronized void stopEcgTask() {
        if (ecgTask != null) {
            ecgTask.stopTask();
            ecgTask.interrupt();
            ecgTask = null;
        }
    }




    /**
     * Sets the session start from a given PPG start, with an end 30 s later. The base name is in
     * seconds but the file name embeds the milliseconds value. A running PPG task is switched to
     * the new names.
     */
    public synchronized void setPpgStartTime(long ppgStartTime) {
        startTime = ppgStartTime;

        AppLogger.logInfo("SensorTaskManager", "setPpgSyncDataFileName, set startTime to " + startTime + ", " + DateUtils.formatDateTime(startTime));

        endTime = ppgStartTime + 30000L;
        ppgBaseName = ppgStartTime / 1000 + "";
        ppgFileName = Keeper2.getUserId() + "-" + ppgStartTime + "-ppg.txt";
        if (ppgTask != null) {
            ppgTask.setFileNames(ppgBaseName, ppgFileName);
        }
    }


    /**
     * Assumes the samples are consecutive minutes starting at lastSyncSportTime: the calendar
     * advances one minute per sample, and a change in the formatted date closes the day collected
     * so far. Trace from 23:58 with three samples: the first two fill minutes 1438–1439 of day D
     * (endMinute 1440), and the third opens day D+1 at minute 0. The result is two SportMetaData
     * entries.
     */
    public void buildSportData(String uuid, String deviceId, int authorizedSource, List<ActivityData> serverRawSportData, long lastSyncSportTime, SportData sportData) {
        int startMinute;
        int endMinute;
        String currentDay;
        String nextDay;
        byte[] sumAcArray;
        byte[] hrArray;
        SportMetaData tempSportMetaData;

        long nextSyncSportTime = lastSyncSportTime;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nextSyncSportTime);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        nextDay = currentDay = simpleDateFormat.format(calendar.getTimeInMillis());
        startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        endMinute = startMinute;
        sportData.setUuid(uuid);
        sportData.setDeviceId(deviceId);
        sportData.setLastSyncTime(nextSyncSportTime);
        List<SportMetaData> sportMetaDataList = new ArrayList<>();
        // Sized for one whole day, 1440 minutes. The index restarts at 0 for each day, and since
        // writes start at index 0 each day, the copied prefix never carries bytes from an earlier
        // day.
        sumAcArray = new byte[24 * 60 * 3];
        hrArray = new byte[24 * 60];
        tempSportMetaData = new SportMetaData();
        for (ActivityData raw : serverRawSportData) {
            // a new day begins: close the day collected so far
            if (!nextDay.equals(currentDay)) {
                fillSportMetaData(tempSportMetaData, currentDay, authorizedSource, startMinute, endMinute, sumAcArray, hrArray);
                sportMetaDataList.add(tempSportMetaData);
                tempSportMetaData = new SportMetaData();

                currentDay = nextDay;
                // The calendar already points at the first minute of the new day here, so in the
                // trace above startMinute becomes 0.
                startMinute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                endMinute = startMinute;
            }

            // Each value is narrowed with a byte cast, so numbers above 127 wrap to negative
            // bytes.
            int index = endMinute - startMinute;
            sumAcArray[index * 3] = (byte) raw.getCategory();
            sumAcArray[index * 3 + 1] = (byte) raw.getIntensity();
            sumAcArray[index * 3 + 2] = (byte) raw.getSteps();
            hrArray[index] = (byte) raw.getHr();

            calendar.add(Calendar.MINUTE, 1);
            SimpleDateFormat nextFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            nextDay = nextFormat.format(calendar.getTimeInMillis());
            endMinute++;
        }

        // The last day is appended even when the sample list is empty. In that case it has zero
        // minutes and empty Base64 strings for the sync date.
        fillSportMetaData(tempSportMetaData, currentDay, authorizedSource, startMinute, endMinute, sumAcArray, hrArray);
        sportMetaDataList.add(tempSportMetaData);
        sportData.setMetadata(sportMetaDataList);
    }




    /**
     * Accelerometer batches go to accTask; they are dropped when no accelerometer task is running.
     */
    public synchronized void enqueue(List<AccelerometerData> bdf) {
        if (accTask != null) {
            accTask.enqueue(bdf);
        }
    }



    /**
     * The non-chest path starts a fresh HEART session at the current time with PPG and ECG tasks
     * and groupId 0. The chest path with a stored nonzero duration resumes the stored directory
     * and file times, taking groupId from the directory time in seconds. The chest path without a
     * stored duration starts a new group and stores the current time as both directory time and
     * file time. Chest sessions run accelerometer and ECG tasks. All names are set before the
     * start calls, because the tasks take the names current at creation.
     */
    public void startDataDealTask(boolean isChest) {
        synchronized (this) {
            startTime = System.currentTimeMillis();

            AppLogger.logInfo("SensorTaskManager", "startDataDealTask1, set startTime to " + startTime + ", " + DateUtils.formatDateTime(startTime));

            String fileName = "" + startTime / 1000;

            accBaseName = "" + fileName;
            ppgBaseName = "" + fileName;
            ecgBaseName = "" + fileName;
            accFileName = Keeper2.getUserId() + "-" + fileName + "-acc.txt";
            ppgFileName = Keeper2.getUserId() + "-" + fileName + "-ppg.txt";

            if (isChest) {
                long totalDuration = Keeper2.getMeasureDataDuration();
                if (totalDuration != 0) {
                    startTime = Keeper2.getMeasureFileTime();

                    AppLogger.logInfo("SensorTaskManager", "startDataDealTask2, set startTime to " + startTime + ", " + DateUtils.formatDateTime(startTime));

                    String dirTime = Keeper2.getMeasureDirTime() / 1000 + "";
                    accBaseName = "" + dirTime;
                    ppgBaseName = "" + dirTime;
                    ecgBaseName = "" + dirTime;
                    groupId = Keeper2.getMeasureDirTime() / 1000;

                    String latestTime = Keeper2.getMeasureFileTime() / 1000 + "";
                    accFileName = Keeper2.getUserId() + "-" + latestTime + "-acc.txt";
                    ppgFileName = Keeper2.getUserId() + "-" + latestTime + "-ppg.txt";
                    ecgFileName = Keeper2.getUserId() + "-" + latestTime + "-ecg.txt";

                    // A file time that differs from the directory time marks a later segment. For
                    // example, directory 1,000,000 ms and file 1,300,000 ms give
                    // CHEST_HEART_SUBTYPE, while equal values give CHEST_HEART.
                    measureType = Keeper2.getMeasureDirTime() != Keeper2.getMeasureFileTime() ? "CHEST_HEART_SUBTYPE" : "CHEST_HEART";

                } else {
                    ecgFileName = Keeper2.getUserId() + "-" + fileName + "-ecg.txt";
                    measureType = "CHEST_HEART";

                    Keeper2.setMeasureDirTime(startTime);
                    Keeper2.setMeasureFileTime(startTime);
                    groupId = startTime / 1000;
                }
                startAccTask();
                startEcgTask();
            } else {
                ecgFileName = Keeper2.getUserId() + "-" + fileName + "-ecg.txt";

                startPpgTask();
                startEcgTask();
                measureType = "HEART";

                groupId = 0;
            }

            isOnline = true;
        }
    }

    public void postDataEvent(boolean isChest, long count) {
        // Posts a NotifyQueue that carries count on the shared bus.
        NotifyQueue.getBus().post(new NotifyQueue(count));
    }


    /**
     * Starts activity, PPG and ECG tasks with whatever names are currently set, then marks the
     * session offline as HEART with groupId 0.
     */
    public synchronized void waitUntilEmpty() {

        startActTask();
        startPpgTask();
        startEcgTask();
        measureType = "HEART";

        isOnline = false;
        groupId = 0;

    }

    /**
     * Unlike setPpgStartTime, both the base name and the ECG file name use the start in seconds.
     * endTime is again set 30 s after the start.
     */
    public synchronized void setEcgStartTime(long ecgStartTime) {
        startTime = ecgStartTime;
        AppLogger.logInfo("SensorTaskManager", "setEcgSyncDataFileName, set startTime to " + startTime + ", " + DateUtils.formatDateTime(startTime));

        endTime = ecgStartTime + 30000L;
        ecgBaseName = ecgStartTime / 1000 + "";
        ecgFileName = Keeper2.getUserId() + "-" + ecgStartTime / 1000 + "-ecg.txt";
        if (ecgTask != null) {
            ecgTask.setFileNames(ecgBaseName, ecgFileName);
        }
    }


    /**
     * PPG batches go to ppgTask; they are dropped when no PPG task is running.
     */
    public synchronized void dispatchBatch(List<PpgData> bdf) {
        if (ppgTask != null) {
            ppgTask.enqueue(bdf);
        }
    }

    /**
     * For chest sessions, endTime is startTime plus the stored duration modulo 300 seconds. For
     * example, a duration of 650 gives 50, so endTime is startTime + 50,000 ms. Only
     * accelerometer, PPG and ECG tasks are stopped; the activity task keeps running.
     */
    public synchronized void stopMeasurement(boolean isChest) {
        if (isChest) {
            long totalDuration = Keeper2.getMeasureDataDuration() % 300L;

            endTime = startTime + totalDuration * 1000;
        } else {
            endTime = System.currentTimeMillis();
        }

        stopAccTask();
        stopPpgTask();
        stopEcgTask();
    }

    /**
     * Ends at the current time and stops activity, PPG and ECG tasks; the accelerometer task is
     * left running.
     */
    public synchronized void flushQueue() {
        endTime = System.currentTimeMillis();

        stopActTask();
        stopPpgTask();
        stopEcgTask();
    }


    /**
     * ECG batches go to ecgTask; they are dropped when no ECG task is running.
     */
    public synchronized void feedEcgData(List<EcgData> bdf) {
        if (ecgTask != null) {
            ecgTask.enqueue(bdf);
        }
    }






    /**
     * Not synchronized, yet it reads the shared session fields as they stand, so times and names
     * should be final before it is called. The ECG file at ecgBaseName/ecgFileName is analysed
     * into the unmanaged tmp object. An rrPeaks value of -1 is stored as 0.
     */
    public void saveData(boolean isChest) {
        AppLogger.logDebug("SensorTaskManager", "saveData start");

        UserProfile userProfile = GsonHelper.getInstance().getGson().fromJson(Keeper2.getUserProfile(), UserProfile.class);
        if (userProfile.getHealthInfo() == null) {
            userProfile.setHealthInfo(new HealthInfo());
        }

        DataCollection tmp = new DataCollection();

        HealthcareManager.getInstance().analyzeHealth(ecgBaseName + "/" + ecgFileName, userProfile, EcgUploadWebApi.createDefaultResultData(), tmp);
        if (tmp.realmGet$rrPeaks() == -1) {
            tmp.realmSet$rrPeaks(0);
        }

        Realm realm = RealmManager.getRealm();
        realm.setAutoRefresh(true);
        // fillCollection runs inside the transaction, so createObject is allowed.
        // currentCollection is assigned before the commit.
        realm.executeTransaction(realmDb -> fillCollection(tmp, realmDb));

        AppLogger.logInfo("SensorTaskManager", "saveDB, new dataCollection:" + currentCollection);

        // Runs after the transaction has committed, so the repository sees the stored collection.
        uploadProbeData(currentCollection);

        AppLogger.logDebug("SensorTaskManager", "saveData stop");

        realm.close();
    }

    /**
     * Delegates to the PPG task's own waitUntilEmpty; does nothing when no PPG task is running.
     */
    public synchronized void pausePpgTask() {
        if (ppgTask != null) {
            ppgTask.waitUntilEmpty();
        }
    }

    public void postStopEvent(boolean isChest) {
        NotifyQueue.getBus().post(new NotifyQueue());
    }

    public synchronized void pauseEcgTask() {
        if (ecgTask != null) {
            ecgTask.waitUntilEmpty();
        }
    }


    /**
     * Rolls the session over to a new file segment. The current segment is closed as 300 s long
     * and saved, then new file names under the same base directories are set, the stored file time
     * is updated and running tasks are redirected. Later saves are typed CHEST_HEART_SUBTYPE.
     */
    public synchronized void changeDataFileName() {
        endTime = startTime + 300000L;

        // Taken before saveData, so the new segment starts when the switch was requested rather
        // than after the analysis finishes.
        long base = System.currentTimeMillis();

        saveData(false);

        startTime = base;
        AppLogger.logInfo("SensorTaskManager", "changeDataFileName, set startTime to " + startTime + ", " + DateUtils.formatDateTime(startTime));

        String fileName = "" + startTime / 1000;

        accFileName = Keeper2.getUserId() + "-" + fileName + "-acc.txt";
        ppgFileName = Keeper2.getUserId() + "-" + fileName + "-ppg.txt";
        ecgFileName = Keeper2.getUserId() + "-" + fileName + "-ecg.txt";
        Keeper2.setMeasureFileTime(startTime);
        if (accTask != null) {
            accTask.setFileNames(accBaseName, accFileName);
        }
        if (ppgTask != null) {
            ppgTask.setFileNames(ppgBaseName, ppgFileName);
        }
        if (ecgTask != null) {
            ecgTask.setFileNames(ecgBaseName, ecgFileName);
        }
        measureType = "CHEST_HEART_SUBTYPE";
    }

    /**
     * Zips ECG and accelerometer data for every unsynced collection, oldest first. Only
     * collections with allowMobile false add their two zip sizes to the total, which is returned
     * in the units FileUtils.getFileLength reports.
     */
    public long getUnuploadedZipSize() {
        long totalNotAllowMobileZipSize = 0;
        Realm realm = RealmManager.getRealm();

        RealmResults<DataCollection> dataCollections = realm.where(DataCollection.class)
                .equalTo("isSynced", false)
                .findAllSorted("createdAt", Sort.ASCENDING);

        for (DataCollection collection: dataCollections) {

            FileUtils.zipEcgData(collection);

            FileUtils.zipAccData(collection);

            String ecgZipPath = FileUtils.getEcgZipPath(Keeper2.getUserId(), collection.realmGet$fileDir(), collection.realmGet$createdAt());

            String accZipPath = FileUtils.getAccZipPath(Keeper2.getUserId(), collection);

            if (!collection.realmGet$allowMobile()) {
                long ecgZipSize = FileUtils.getFileLength(new File(ecgZipPath));
                long accZipSize = FileUtils.getFileLength(new File(accZipPath));
                totalNotAllowMobileZipSize += (ecgZipSize + accZipSize);

                AppLogger.logDebug("SensorTaskManager", "ecgZipSize=" + ecgZipSize + ", accZipSize="
                        + accZipSize + ", createdAt=" + collection.realmGet$createdAt());
            }
        }

        AppLogger.logDebug("SensorTaskManager", "totalNotAllowMobileZipSize=" + totalNotAllowMobileZipSize);

        realm.close();
        return totalNotAllowMobileZipSize;
    }


    /**
     * Sets allowMobile to true on each unsynced collection, using one transaction per collection.
     */
    public void markUnuploadAllowMobile() {
        AppLogger.logDebug("SensorTaskManager", "updateUnUploadAllowMobile");

        Realm realm = RealmManager.getRealm();

        RealmResults<DataCollection> dataCollections = realm.where(DataCollection.class)
                .equalTo("isSynced", false)
                .findAllSorted("createdAt", Sort.ASCENDING);

        for (DataCollection collection: dataCollections) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    collection.realmSet$allowMobile(true);
                }
            });
        }

        realm.close();
    }

    /**
     * Looks at the newest unsynced collection. For a probe type it switches to the CHEST_HEART
     * collection with the same groupId, which may not exist. It takes rrPeaks when isHeart accepts
     * the type and totalRrPeaks otherwise. It returns that collection's createdAt in seconds when
     * the peaks are 15 or fewer, and 0 when there are no unsynced rows, no head collection or more
     * peaks.
     */
    public long getLastInvalidMeasureTime() {
        Realm realm = RealmManager.getRealm();

        long ret = 0L;

        RealmResults<DataCollection> dataCollections = realm.where(DataCollection.class)
                .equalTo("isSynced", false)
                .findAllSorted("createdAt", Sort.ASCENDING);


        int rrPeaks = -1;

        if (dataCollections != null && dataCollections.size() > 0) {
            DataCollection lastGroup = dataCollections.get(dataCollections.size() - 1);
            if (MeasureContentType.isProbe(lastGroup.realmGet$measureType())) {
                lastGroup = realm.where(DataCollection.class)
                        .equalTo("groupId", lastGroup.realmGet$groupId())
                        .equalTo("measureType", "CHEST_HEART")
                        .findFirst();
            }

            if (lastGroup != null) {
                if (MeasureContentType.isHeart(lastGroup.realmGet$measureType())) {
                    rrPeaks = lastGroup.realmGet$rrPeaks();
                } else {
                    rrPeaks = lastGroup.realmGet$totalRrPeaks();
                }
            }

            if (lastGroup != null && rrPeaks <= 15) {
                ret = lastGroup.realmGet$createdAt();
            }

            AppLogger.logInfo("SensorTaskManager", "checkLastMeasureValid, rrPeaks="
                    + rrPeaks + ", lastGroup:" + lastGroup + ", ret=" + ret);
        }
        realm.close();
        return ret;
    }
}
