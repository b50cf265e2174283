/*
 * Builds the ECG history list for the UI from local Realm records and a server fetch, publishing
 * every state through one LiveData. retrieve can run a local pass (Realm query, group expansion,
 * de-duplication, sort, buildViewModels) and a remote pass that replaces synced Realm rows in the
 * range with server metadata, refills rawDataUrlCache, and then calls retrieve again in local
 * mode. groupedByDay and rawDataUrlCache persist between calls and are cleared when the start time
 * changes. toDataCollection converts one server record into a Realm row; deleteRecord hands a
 * removal to the repository.
 */
package com.normezo.mdmedical.viewmodel;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.MutableLiveData;
import android.net.Uri;
import android.text.TextUtils;

import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.models.BinaryCode;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.models.Resource;
import com.normezo.mdmedical.observer.DefaultObserver;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.DateUtils;
import com.normezo.mdmedical.utils.FileUtils;
import com.normezo.mdmedical.utils.SchedulerProvider;
import com.normezo.mdmedical.viewmodel.pojo.EcgHistoryDataVM;
import com.normezo.mdmedical.viewmodel2.EcgRepository;
import com.normezo.mdmedical.web.model.ECGHealthMetaData;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class EcgHistoryViewModel extends ViewModel {

    private static final String TAG = EcgHistoryViewModel.class.getSimpleName();
    /**
     * The same instance is returned by every retrieve call, so a caller observing it sees loading,
     * then success or error, from each pass.
     */
    private MutableLiveData<Resource<List<EcgHistoryDataVM>>> resultLiveData;
    private final EcgRepository ecgRepository;
    /**
     * Keys are "yyyy-MM-dd" strings, which a TreeMap orders lexically and so chronologically; the
     * constructor wraps it synchronized, and buildViewModels clears and refills it on each run.
     */
    private Map<String, List<EcgHistoryDataVM>> groupedByDay = new TreeMap<>();
    /**
     * Only the start time is compared, so changing just the end time keeps both caches.
     */
    private long lastStartTime;
    /**
     * Keys are item start times in milliseconds (createdAt * 1000); values are raw-data URLs
     * carrying an Expires query parameter.
     */
    private HashMap<Long, String> rawDataUrlCache;

    public EcgHistoryViewModel() {
        resultLiveData = new MutableLiveData<>();
        ecgRepository = new EcgRepository();
        groupedByDay = Collections.synchronizedMap(groupedByDay);
        rawDataUrlCache = new HashMap<>();
    }

    /**
     * Times stay in seconds: stopTime is generatedTime plus measureSeconds, so 1000 and 30 give
     * 1030. isSynced is set true, which marks the row for deletion by the next remote pass.
     */
    public static DataCollection toDataCollection(ECGHealthMetaData rawData) {
        DataCollection dC = new DataCollection();
        dC.realmSet$measureType(rawData.getType());
        dC.realmSet$createdAt(rawData.getGeneratedTime());
        dC.realmSet$stopTime(rawData.getGeneratedTime() + rawData.getMeasureSeconds());
        dC.realmSet$isOnline(BinaryCode.isPositive(rawData.getOnline()));
        // A HEART record gets its own directory named by its time, while any other type uses
        // groupId, so members of a group share one directory.
        String fname = "HEART".equals(rawData.getType()) ? String.valueOf(rawData.getGeneratedTime()) : String.valueOf(rawData.getGroupId());
        dC.realmSet$fileDir(fname);
        dC.realmSet$fileName(dC.realmGet$fileDir() + "/" +
                FileUtils.getEcgFileNameWithSuffix(Keeper2.getUserId(), dC.realmGet$createdAt(), dC.realmGet$measureType()));
        dC.realmSet$groupId(rawData.getGroupId());
        dC.realmSet$isSynced(true);
        dC.realmSet$userId(Keeper2.getUserId());
        dC.realmSet$rawDataUrlWithExpire(rawData.getRawDataURI());
        if (rawData.getResultData() != null) {
            HashMap<String, Object> info = rawData.getResultData().getAdditionalInfo();
            if (info != null) {
                try {
                    // The numbers are read as Double. A missing key throws NullPointerException
                    // and another type throws ClassCastException; both are caught below. rrPeaks
                    // is set last, so a failure in the probe block also leaves it unset.
                    int rrPeaksNum = ((Double) info.get("rPeaksNum")).intValue();
                    if (MeasureContentType.isProbeGroup(rawData.getType())) {
                        Map<String, Object> probe = (Map<String, Object>) info.get("probe");
                        int measureSecond = ((Double) probe.get("measureSecond")).intValue();
                        int rPeaksNums = ((Double) probe.get("rPeaksNums")).intValue();
                        dC.realmSet$totalDurationSec(measureSecond);
                        dC.realmSet$totalRrPeaks(rPeaksNums);
                    }
                    dC.realmSet$rrPeaks(rrPeaksNum);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                AppLogger.logInfo(TAG, "warn: convertDataCollection, info is null");
            }
        }

        AppLogger.logInfo(TAG, "convertDataCollection, convert cloud data to db, dc=" + dC);
        return dC;
    }

    /**
     * Matches the exact generatedTime in seconds and returns the first hit; a null list or no
     * match gives null.
     */
    private ECGHealthMetaData findMetaData(List<ECGHealthMetaData> list, long startTime) {
        if (list != null) {
            for (ECGHealthMetaData item : list) {
                if (item.getGeneratedTime() == startTime) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Reads Expires as a long, so "...?Expires=5000" gives 5000. An empty URL or a missing
     * parameter gives -1, which any current time exceeds, so callers treat it as expired. A
     * non-numeric value throws NumberFormatException.
     */
    private Long parseExpires(String url) {
        if (TextUtils.isEmpty(url)) {
            return -1L;
        }
        Uri uri = Uri.parse(url);
        String expiresStr = uri.getQueryParameter("Expires");
        return TextUtils.isEmpty(expiresStr) ? -1L : Long.valueOf(expiresStr);
    }

    /**
     * Expects rows in ascending createdAt order, because each CHEST_HEART_SUBTYPE row joins the
     * most recent CHEST_HEART row before it.
     */
    private ArrayList<EcgHistoryDataVM> buildViewModels(List<DataCollection> sorted, List<ECGHealthMetaData> details) {
        groupedByDay.clear();
        ArrayList<EcgHistoryDataVM> result = new ArrayList<>();
        if (sorted == null || sorted.size() <= 0) return result;
        EcgHistoryDataVM probeVM = null;
        for (DataCollection c : sorted) {
            // The flag is only logged; the refresh decision is made in fillRawDataUrl.
            boolean expireRaw = System.currentTimeMillis() > parseExpires(c.realmGet$rawDataUrlWithExpire());
            AppLogger.logDebug(TAG, "c.createdAt=" + c.realmGet$createdAt() + ", c.rawDataUrlWithExpire=" + c.realmGet$rawDataUrlWithExpire() + ", expire?" + expireRaw);
            EcgHistoryDataVM vm;
            // Rows of any other measure type produce no item.
            switch (c.realmGet$measureType()) {
                case "HEART":
                    vm = new EcgHistoryDataVM(1, c.realmGet$measureType(), c.realmGet$createdAt() * 1000L, c.realmGet$stopTime() * 1000L, c.durationSec() * 1000L, c.realmGet$fileName(), c.realmGet$groupId(), c.realmGet$rawDataUrlWithExpire());
                    String key1 = DateUtils.formatDate(c.realmGet$createdAt() * 1000L, "yyyy-MM-dd");
                    if (groupedByDay.get(key1) == null) {
                        groupedByDay.put(key1, new ArrayList<>());
                    }
                    groupedByDay.get(key1).add(vm);
                    // a single measurement ends the current probe group
                    probeVM = null;
                    break;
                case "CHEST_HEART":
                    // The parent takes the group's totalDurationSec, while vm1, a subtype copy of
                    // the same row, takes its own durationSec, so the group's first measurement
                    // also appears as its first child.
                    probeVM = new EcgHistoryDataVM(1, c.realmGet$measureType(), c.realmGet$createdAt() * 1000L, c.realmGet$stopTime() * 1000L, c.realmGet$totalDurationSec() * 1000L, c.realmGet$fileName(), c.realmGet$groupId(), c.realmGet$rawDataUrlWithExpire());
                    probeVM.setChildren(new ArrayList<>());
                    EcgHistoryDataVM vm1 = new EcgHistoryDataVM(1, "CHEST_HEART_SUBTYPE", c.realmGet$createdAt() * 1000L, c.realmGet$stopTime() * 1000L, c.durationSec() * 1000L, c.realmGet$fileName(), c.realmGet$groupId(), c.realmGet$rawDataUrlWithExpire());
                    probeVM.getChildren().add(vm1);
                    String key2 = DateUtils.formatDate(c.realmGet$createdAt() * 1000L, "yyyy-MM-dd");
                    if (groupedByDay.get(key2) == null) {
                        groupedByDay.put(key2, new ArrayList<>());
                    }
                    groupedByDay.get(key2).add(probeVM);
                    break;
                // A subtype that comes before any CHEST_HEART, or after a HEART reset probeVM, is
                // dropped.
                case "CHEST_HEART_SUBTYPE":
                    vm = new EcgHistoryDataVM(1, c.realmGet$measureType(), c.realmGet$createdAt() * 1000L, c.realmGet$stopTime() * 1000L, c.durationSec() * 1000L, c.realmGet$fileName(), c.realmGet$groupId(), c.realmGet$rawDataUrlWithExpire());
                    if (probeVM != null) {
                        List<EcgHistoryDataVM> probeChildren = probeVM.getChildren();
                        if (probeChildren == null) {
                            probeVM.setChildren(new ArrayList<>());
                            probeChildren = probeVM.getChildren();
                        }
                        probeChildren.add(vm);
                    }
                    break;
            }
        }

        // For each day in key order: refresh the URLs, emit a date label, collapse the children of
        // probe groups, then append the day's items after the label.
        for (Map.Entry<String, List<EcgHistoryDataVM>> listEntry : groupedByDay.entrySet()) {
            List<EcgHistoryDataVM> js = listEntry.getValue();
            if (js != null && js.size() > 0) {
                for (EcgHistoryDataVM vm2 : js) {
                    fillRawDataUrl(details, rawDataUrlCache, vm2);
                    if (vm2.getChildren() != null) {
                        for (EcgHistoryDataVM sub : vm2.getChildren()) {
                            fillRawDataUrl(details, rawDataUrlCache, sub);
                        }
                    }
                }

                // Type 0 marks a date header, dated by the first item of the day in milliseconds.
                EcgHistoryDataVM labelVM = new EcgHistoryDataVM(0, js.get(0).startTime);
                result.add(labelVM);
                for (EcgHistoryDataVM item : js) {
                    if (MeasureContentType.isProbeGroup(item.measureType)) {
                        int index = 0;
                        EcgHistoryDataVM probeParentVM = null;
                        Iterator<EcgHistoryDataVM> it = item.getChildren().iterator();
                        while (it.hasNext()) {
                            EcgHistoryDataVM cVM = it.next();
                            // Children are folded in chunks of six. With 8 children, pos runs 0 to
                            // 5, then 0 and 1: children 0 and 6 stay, child 0 takes six tags and
                            // labels and the endTime of child 5, and child 6 takes two, leaving
                            // slots 2 to 5 null.
                            int pos = index++ % 6;
                            switch (pos) {
                                case 0:
                                    probeParentVM = cVM;
                                    probeParentVM.setTags(new String[6]);
                                    probeParentVM.getTags()[pos] = probeParentVM.deviceMac;
                                    probeParentVM.labels = new String[6];
                                    probeParentVM.labels[pos] = probeParentVM.groupName;
                                    break;
                                default:
                                    if (probeParentVM != null) {
                                        probeParentVM.getTags()[pos] = cVM.deviceMac;
                                        probeParentVM.labels[pos] = cVM.groupName;
                                        probeParentVM.endTime = cVM.endTime;
                                        // Removing through the iterator is what allows deletion
                                        // during the loop; removing from the list directly would
                                        // throw ConcurrentModificationException.
                                        it.remove();
                                    }
                                    break;
                            }
                        }
                    } else {
                        // An item outside a probe group gets a one-element labels array built from
                        // its own groupName.
                        item.labels = new String[]{item.groupName};
                    }
                }

                result.addAll(js);
            }
        }
        return result;
    }

    /**
     * Keeps the first row for each createdAt in input order and drops and logs later ones. Group
     * expansion can add the same row more than once. A null input returns null, but the local pass
     * never passes null here.
     */
    private List<DataCollection> removeDuplicates(Collection<DataCollection> raw) {
        if (raw == null) return null;
        List<DataCollection> result = new ArrayList();
        Set<Long> flags = new HashSet();
        StringBuilder p = new StringBuilder();
        p.append("removeDuplicate,");
        for (DataCollection item : raw) {
            if (flags.contains(item.realmGet$createdAt())) {
                p.append("\tcreatedAt=" + item.realmGet$createdAt() + ", type=" + item.realmGet$measureType());
                continue;
            }
            flags.add(item.realmGet$createdAt());
            result.add(item);
        }
        if (result.size() < raw.size()) {
            AppLogger.logInfo(TAG, p.toString());
        }
        return result;
    }

    /**
     * Treats vm.groupName as the raw-data URL and replaces it only once its Expires time has
     * passed. A details match, by start time in seconds, wins and is cached by milliseconds.
     * Otherwise the cached URL is used, and groupName becomes null if the cache has none.
     */
    private void fillRawDataUrl(List<ECGHealthMetaData> details, HashMap<Long, String> rawDataUrlCache, EcgHistoryDataVM vm) {
        Long expireTime = parseExpires(vm.groupName);
        if (System.currentTimeMillis() >= expireTime) {
            ECGHealthMetaData metaData = findMetaData(details, vm.startTime / 1000);
            if (metaData != null) {
                vm.groupName = metaData.getRawDataURI();
                AppLogger.logDebug(TAG, "add raw data url info=" + vm.groupName + " to vm which startTime=" + vm.startTime);
                rawDataUrlCache.put(vm.startTime, vm.groupName);
            } else {
                vm.groupName = rawDataUrlCache.get(vm.startTime);
            }
        }
    }

    private void clearCache() {
        groupedByDay.clear();
        rawDataUrlCache.clear();
    }

    /**
     * refreshRequestType is a bit mask: bit 1 runs the local pass and bit 2 the remote pass, so 3
     * runs both. The return value is always the shared LiveData.
     */
    public LiveData<Resource<List<EcgHistoryDataVM>>> retrieve(long startTime, long endTime, int refreshRequestType) {

        // lastStartTime starts at 0, so the first call with a nonzero start clears the (still
        // empty) caches.
        boolean timeRangeChanged = (this.lastStartTime != startTime);
        this.lastStartTime = startTime;
        if (timeRangeChanged) {
            clearCache();
        }

        // check if expire
        Set<Map.Entry<Long, String>> items = rawDataUrlCache.entrySet();
        // One cached URL past its Expires time is enough to switch a local-only request (1) to
        // remote-only (2). A value of 3 is left alone because it already includes the remote pass.
        if (items.size() > 0) {
            boolean expired = false;
            for (Map.Entry<Long, String> entry : items) {
                Long expireTime = parseExpires(entry.getValue());
                if (System.currentTimeMillis() > expireTime) {
                    expired = true;
                    AppLogger.logDebug(TAG, "Expire! expireTime=" + expireTime + ", now=" + System.currentTimeMillis() + ". item startTime=" + entry.getKey());
                    break;
                }
            }
            if (expired) {
                if (refreshRequestType == 1) {
                    AppLogger.logDebug(TAG, "retrieveFlag change from LOCAL to REMOTE");
                    refreshRequestType = 2;
                }
            }
        }

        // setValue must run on the main thread, so retrieve must be called there; the recursive
        // call from the remote pass comes from an observer on the main thread.
        resultLiveData.setValue((Resource.loading(null)));
        if ((refreshRequestType & 1) > 0) {
            ecgRepository.queryDataCollections(startTime, endTime, Keeper2.getUserId(), new String[]{"HEART", "CHEST_HEART"})
                    .subscribeOn(SchedulerProvider.getInstance().getSubscribeScheduler())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).map(new Function<RealmResults<DataCollection>, List<DataCollection>>() {

                @Override
                public List<DataCollection> apply(RealmResults<DataCollection> raw) {
                    List<DataCollection> result = new ArrayList<>();
                    if (raw != null) {
                        for (DataCollection c : raw) {
                            // A probe row is replaced by every row of its group as queryGroupData
                            // returns them; overlaps between groups are removed in the next step.
                            if (MeasureContentType.isProbe(c.realmGet$measureType())) {
                                List<DataCollection> temps = ecgRepository.queryGroupData(c.realmGet$userId(), c.realmGet$groupId());
                                result.addAll(temps);
                            } else {
                                result.add(c);
                            }
                        }
                    }
                    return result;
                }
            }).map(new Function<List<DataCollection>, List<DataCollection>>() {
                @Override
                public List<DataCollection> apply(List<DataCollection> dataCollections) {
                    return removeDuplicates(dataCollections);
                }
            })
                    .map(new Function<List<DataCollection>, List<EcgHistoryDataVM>>() {
                        @Override
                        public List<EcgHistoryDataVM> apply(List<DataCollection> collections) {
                            // Sorts ascending by createdAt, with equal times comparing 0.
                            Collections.sort(collections, new Comparator<DataCollection>() {
                                @Override
                                public int compare(DataCollection o1, DataCollection o2) {
                                    if (o1.realmGet$createdAt() == o2.realmGet$createdAt()) {
                                        return 0;
                                    }
                                    return (o1.realmGet$createdAt() - o2.realmGet$createdAt()) > 0 ? 1 : -1;
                                }
                            });
                            // No details are passed, so expired URLs can only be refilled from
                            // rawDataUrlCache, which the remote fetch fills.
                            return buildViewModels(collections, null);
                        }
                    })
                    .subscribe(new DefaultObserver() {
                        @Override
                        public void onError(Throwable e) {
                            super.onError(e);
                            resultLiveData.postValue((Resource.error(e.getMessage(), null)));
                        }

                        public void onResult(List<EcgHistoryDataVM> data) {
                            resultLiveData.postValue((Resource.success(data)));
                        }

                        @Override
                        public void onNext(Object o) {
                            onResult((List<EcgHistoryDataVM>) o);
                        }
                    });
        }

        // Remote pass: fetch server metadata for the range, rewrite Realm from it, then republish
        // through the local pass.
        if ((refreshRequestType & 2) > 0) {
            ecgRepository.getEcgHealthData(startTime, endTime, Keeper2.getUserId(), "DETAIL", null)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .map(new Function<List<ECGHealthMetaData>, List<ECGHealthMetaData>>() {
                        @Override
                        public List<ECGHealthMetaData> apply(List<ECGHealthMetaData> rawData) {
                            // This map follows observeOn, so these Realm transactions run on the
                            // main thread.
                            Realm realm = RealmManager.getRealm();
                            RealmResults<DataCollection> results = realm.where(DataCollection.class).equalTo("userId", Keeper2.getUserId())
                                    .between("createdAt", startTime, endTime).equalTo("isSynced", true).findAll();
                            realm.beginTransaction();
                            // Removes only this user's synced rows in the range, so records gone
                            // from the server do not remain; unsynced rows survive.
                            results.deleteAllFromRealm();
                            realm.commitTransaction();
                            // The cache holds the server's current URLs, which a local build
                            // takes for expired stored ones and retrieve checks for expiry.
                            rawDataUrlCache.clear();

                            final List<DataCollection> result = new ArrayList<>();
                            if (rawData != null && rawData.size() > 0) {
                                // Sorted ascending by generatedTime before conversion, so rows are
                                // processed and stored in time order.
                                Collections.sort(rawData, new Comparator<ECGHealthMetaData>() {
                                    @Override
                                    public int compare(ECGHealthMetaData o1, ECGHealthMetaData o2) {
                                        long diff = o1.getGeneratedTime() - o2.getGeneratedTime();
                                        return diff == 0 ? 0 : ((diff > 0) ? 1 : -1);
                                    }
                                });
                                for (ECGHealthMetaData data : rawData) {
                                    DataCollection dC = toDataCollection(data);
                                    result.add(dC);
                                    // Keyed in milliseconds to match the startTime that
                                    // fillRawDataUrl looks up.
                                    rawDataUrlCache.put(dC.realmGet$createdAt() * 1000L, data.getRawDataURI());
                                    // Looked up by createdAt alone, without user or sync filters,
                                    // so a row that survived the deletion above gets only its URL
                                    // updated instead of a duplicate insert.
                                    DataCollection ecgResult = realm.where(DataCollection.class).equalTo("createdAt", dC.realmGet$createdAt()).findFirst();
                                    if (ecgResult == null) {
                                        realm.beginTransaction();
                                        realm.copyToRealm(dC);
                                        realm.commitTransaction();
                                        AppLogger.logInfo(TAG, "save dataCollection to db =" + dC);
                                    } else {
                                        realm.executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                ecgResult.realmSet$rawDataUrlWithExpire(data.getRawDataURI());
                                            }
                                        });
                                        AppLogger.logDebug(TAG, "update dataCollection to db =" + dC);
                                    }
                                }
                            }
                            // The server list is passed on unchanged; the useful result is the
                            // Realm state written above.
                            return rawData;
                        }
                    }).subscribe(new DefaultObserver() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    resultLiveData.postValue((Resource.error(e.getMessage(), null)));
                }

                public void onResult(List<ECGHealthMetaData> data) {
                    super.onNext(data);
                    // Reruns in local mode to publish from Realm. The start time is unchanged, so
                    // the caches are kept, and the request stays local unless a new server URL is
                    // already past its Expires time.
                    retrieve(startTime, endTime, 1);
                }

                @Override
                public void onNext(Object o) {
                    onResult((List<ECGHealthMetaData>) o);
                }
            });
        }
        return resultLiveData;
    }

    /**
     * Returns an unsubscribed Single observed on the main thread; nothing runs until the caller
     * subscribes. It does not touch the caches or the LiveData, so the list changes only after
     * another retrieve.
     */
    public Single<Boolean> deleteRecord(String groupId, long generatedTime) {
        return ecgRepository.removeEcgData(Keeper2.getUserId(), generatedTime, groupId)
                .subscribeOn(SchedulerProvider.getInstance().getSubscribeScheduler()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }
}
