/*
 * Connects ECG measurement records in the local Realm database (DataCollection) with the ECG web
 * APIs, wrapping each job in an RxJava source. Remote reads emit the response items, or an error
 * when the response is null. Local queries filter by user, time, type or group and sort by
 * createdAt ascending. Deletion finds records with queryDataCollectionsWhere, widens probe
 * measurements to their whole groupId through queryGroupData, and hands each record to
 * removeEcgFromLocalAndCloud, which deletes on the server first and then locally. Each group keeps
 * running totals on its CHEST_HEART entry, which updateFirstChestDb adds to and
 * updateFirstChestBySelfCloud pushes to the server.
 */
package com.normezo.mdmedical.viewmodel2;

import com.normezo.mdmedical.realm.RealmManager;
import com.normezo.mdmedical.models.DataCollection;
import com.normezo.mdmedical.models.MeasureContentType;
import com.normezo.mdmedical.session.Keeper2;
import com.normezo.mdmedical.utils.AppLogger;
import com.normezo.mdmedical.utils.StringUtils;
import com.normezo.mdmedical.web.EcgUploadWebApi;
import com.normezo.mdmedical.web.EcgWebApi;
import com.normezo.mdmedical.web.UploadCallback;
import com.normezo.mdmedical.web.model.ECGHealthDataItemsResponse;
import com.normezo.mdmedical.web.model.ECGHealthMetaData;
import com.normezo.mdmedical.web.model.ResultDataRequest;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EcgRepository {
    private static final String LOG_TAG = "b";

    /**
     * The blocking web call runs when the Single is subscribed, on the subscriber's thread. The
     * result is converted to a Flowable that emits the one list and completes.
     */
    public Flowable<List<ECGHealthMetaData>> queryEcgHealthData(final String userId, final String from,
                                                                final String to, final String measureType) {
        return Single.create(new SingleOnSubscribe<List<ECGHealthMetaData>>() {
            @Override
            public void subscribe(SingleEmitter<List<ECGHealthMetaData>> emitter) throws Exception {
                // from and to go in the fourth and fifth argument slots as strings, with the
                // second and third left null; getEcgHealthData fills the other slots instead.
                ECGHealthDataItemsResponse response = EcgWebApi.queryEcgHealthData(userId,
                        null, null, from, to, measureType);
                if (response == null) {
                    emitter.onError(new Exception("getEcgHealthData null"));
                } else {
                    emitter.onSuccess(response.getItems());
                }

            }
        }).toFlowable();
    }

    /**
     * Deletes the local record created at createdAt, and its whole group unless it is a HEART
     * record. For synced records of the checked types it then sends an invalid marker to the
     * server, and each upload emits one true or false.
     */
    public Observable<Boolean> updateToInvalid(final long createdAt) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                Realm realm = RealmManager.getRealm();
                DataCollection dc = realm.where(DataCollection.class)
                        .equalTo("createdAt", createdAt)
                        .findFirst();
                // If no record has that timestamp, the Realm is closed and the method returns
                // without emitting anything.
                if (dc == null) {
                    AppLogger.logInfo(LOG_TAG, "updateToInvalid, dc not exists");
                    realm.close();
                    return;
                }

                final Collection<DataCollection> results;
                // A HEART record stands alone. Any other type pulls in every record sharing its
                // groupId, including the looked-up one.
                if ("HEART".equals(dc.realmGet$measureType())) {
                    results = Collections.singleton(dc);
                } else {
                    results = realm.where(DataCollection.class)
                            .equalTo("groupId", dc.realmGet$groupId())
                            .findAll();
                }

                for (final DataCollection dataCollection : results) {
                    // Read before deletion: a Realm object cannot be read once deleteFromRealm has
                    // run, so the sync flag and the fields copied into the metadata must be taken
                    // first.
                    boolean isSynced = dataCollection.realmGet$isSynced();

                    final ECGHealthMetaData ecgHealthMetaData1 = new ECGHealthMetaData();
                    ecgHealthMetaData1.setResultData(new ResultDataRequest());
                    ecgHealthMetaData1.setGroupId(dataCollection.realmGet$groupId());
                    ecgHealthMetaData1.setGeneratedTime(dataCollection.realmGet$createdAt());
                    ecgHealthMetaData1.setType(dataCollection.realmGet$measureType());
                    ecgHealthMetaData1.setMeasureSeconds(dataCollection.durationSec());
                    ecgHealthMetaData1.setErrorCause(1);

                    AppLogger.logInfo(LOG_TAG, "updateToInvalid to invalid, then deleteFromRealm, dc=" + dataCollection);
                    // The local delete happens before the upload and regardless of its result, so
                    // a failed upload still leaves the record removed locally.
                    realm.executeTransaction(new Realm.Transaction() {
                        @Override
                        public void execute(Realm realm) {
                            dataCollection.deleteFromRealm();
                        }
                    });

                    // Records not marked synced are only deleted. Synced ones are sent only when
                    // their type passes isProbeGroup or isHeart.
                    if (!isSynced || (!MeasureContentType.isProbeGroup(ecgHealthMetaData1.getType())
                            && !MeasureContentType.isHeart(ecgHealthMetaData1.getType()))) {
                        continue;
                    }
                    // Each upload reports through its callback as one onNext, true on success and
                    // false on failure, so one group can emit several values.
                    EcgUploadWebApi.updateEcgHealthData(ecgHealthMetaData1, new UploadCallback() {
                        @Override
                        public void onSuccess() {
                            emitter.onNext(true);
                        }

                        @Override
                        public void onFailure(String msg) {
                            emitter.onNext(false);
                        }
                    });
                }
                realm.close();
            }
        });
    }

    /**
     * Same web query as queryEcgHealthData, but with numeric from/to in the second and third slots
     * and orderBy in the fourth. A null response becomes an error; otherwise the item list is
     * emitted.
     */
    public Observable<List<ECGHealthMetaData>> getEcgHealthData(final long from, final long to,
                                                                final String userId, final String orderBy, final String measureType) {
        return Observable.create(new ObservableOnSubscribe<List<ECGHealthMetaData>>() {
            @Override
            public void subscribe(ObservableEmitter<List<ECGHealthMetaData>> emitter) throws Exception {
                ECGHealthDataItemsResponse response = EcgWebApi.queryEcgHealthData(userId,
                        from, to, orderBy, null, measureType);
                if (response == null) {
                    emitter.onError(new Exception("getEcgHealthData null"));
                } else {
                    emitter.onNext(response.getItems());
                }
            }
        });
    }

    /**
     * Runs the query immediately on the calling thread rather than on subscription, and wraps the
     * live results in Observable.just. The results stay bound to the Realm instance obtained on
     * this thread. A null groupTypes skips the measureType filter.
     */
    public Observable<RealmResults<DataCollection>> queryDataCollections(long from, long to,
                                                                         String userId, String[] groupTypes) {
        Realm r = RealmManager.getRealm();
        RealmQuery<DataCollection> query = r.where(DataCollection.class)
                .equalTo("userId", userId)
                .between("createdAt", from, to);
        if (groupTypes != null)
            query = query.in("measureType", groupTypes);

        return Observable.just(query.findAllSorted("createdAt", Sort.ASCENDING));
    }

    /**
     * The added duration and R-R peak count are read from dc at call time on the caller's thread,
     * because a Realm object cannot be read from another thread and the subscribe body may run
     * elsewhere.
     */
    public Observable<Boolean> updateFirstChestDb(DataCollection dc) {
        final long groupId = dc.realmGet$groupId();
        final long addDuration = dc.durationSec();
        final int rrPeaks = dc.realmGet$rrPeaks();

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> emitter) throws Exception {
                Realm r = RealmManager.getRealm();
                // Finds the group's CHEST_HEART record, which holds the running totals.
                final DataCollection first = r.where(DataCollection.class)
                        .equalTo("groupId", groupId)
                        .equalTo("measureType", "CHEST_HEART")
                        .findFirst();

                AppLogger.logDebug(LOG_TAG, "updateFirstChestDB, old.duration:" + first.realmGet$totalDurationSec()
                        + ", add:" + addDuration + ", old.rrPeaks" + first.realmGet$totalRrPeaks() + ", lastRrPeaks:" + rrPeaks);

                // For example, totals of 120 s and 150 peaks plus a dc of 30 s and 40 peaks are
                // written back as 150 s and 190 peaks in one transaction.
                final long newTotalDuration = first.realmGet$totalDurationSec() + addDuration;
                final int newTotalRr = first.realmGet$totalRrPeaks() + rrPeaks;

                r.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        first.realmSet$totalDurationSec(newTotalDuration);
                        first.realmSet$totalRrPeaks(newTotalRr);
                    }
                });

                r.close();
                emitter.onNext(true);
                emitter.onComplete();
            }
        });
    }

    /**
     * Adds an equality filter for each map entry on top of the userId filter, choosing the equalTo
     * overload by the value's boxed type. It emits the matches sorted by createdAt ascending, then
     * completes.
     */
    public Observable<RealmResults<DataCollection>> queryDataCollectionsWhere(final String userId, final Map<String, Object> fieldMap) {
        return Observable.create(new ObservableOnSubscribe<RealmResults<DataCollection>>() {
            @Override
            public void subscribe(ObservableEmitter<RealmResults<DataCollection>> emitter) throws Exception {
                RealmQuery<DataCollection> query = RealmManager.getRealm().where(DataCollection.class)
                        .equalTo("userId", userId);

                if (fieldMap != null) {
                    for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();
                        // For example, the removal methods pass a long createdAt, which is
                        // autoboxed to Long and so takes the Long branch.
                        if (value instanceof Boolean) {
                            query = query.equalTo(key, (boolean) value);
                        } else if (value instanceof Byte) {
                            query = query.equalTo(key, (byte) value);
                        } else if (value instanceof Short) {
                            query = query.equalTo(key, (short) value);
                        } else if (value instanceof Integer) {
                            query = query.equalTo(key, (int) value);
                        } else if (value instanceof Long) {
                            query = query.equalTo(key, (long) value);
                        } else if (value instanceof Float) {
                            query = query.equalTo(key, (float) value);
                        } else if (value instanceof Double) {
                            query = query.equalTo(key, (double) value);
                        } else {
                            // Any value that is not a boxed primitive is cast to String. Another
                            // type throws ClassCastException inside subscribe, and RxJava's create
                            // turns that into onError.
                            query = query.equalTo(key, (String) value);
                        }
                    }
                }

                emitter.onNext(query.findAllSorted("createdAt", Sort.ASCENDING));
                emitter.onComplete();
            }
        });
    }

    /**
     * Probe measure types take the group path; all others remove the single record with that
     * timestamp.
     */
    public Single<Boolean> removeEcgData(String userId, long createdAt, String measureType) {
        AppLogger.logInfo(LOG_TAG, StringUtils.formatLocale("removeEcgData userId=%s, createdAt=%d, measureType=%s",
                userId, createdAt, measureType));
        if (MeasureContentType.isProbe(measureType)) {
            return removeChestEcgData(userId, createdAt);
        } else {
            return removeHeartEcgData(userId, createdAt);
        }
    }

    /**
     * Looks records up by createdAt and removes only the first. all reduces the removal results to
     * one Boolean, here just that record's result.
     */
    private Single<Boolean> removeHeartEcgData(String userId, final long createdAt) {
        return queryDataCollectionsWhere(userId, Collections.singletonMap("createdAt", createdAt))
                .flatMap(new Function<RealmResults<DataCollection>, ObservableSource<DataCollection>>() {
                    @Override
                    public ObservableSource<DataCollection> apply(RealmResults<DataCollection> list) throws Exception {
                        AppLogger.logInfo(LOG_TAG, StringUtils.formatLocale("removeHeartEcgData, createdAt=%d, resultSize=%s",
                                createdAt, list ==  null ? null : list.size()));
                        // An empty result makes get(0) throw IndexOutOfBoundsException, which
                        // reaches the subscriber as an error rather than false.
                        return Observable.just(list.get(0));
                    }
                })
                .all(new Predicate<DataCollection>() {
                    @Override
                    public boolean test(DataCollection dataCollection) throws Exception {
                        return removeEcgFromLocalAndCloud(dataCollection);
                    }
                });
    }

    /**
     * Uses the record at createdAt only to learn its groupId, then removes every record of that
     * user in the group.
     */
    private Single<Boolean> removeChestEcgData(final String userId, final long createdAt) {
        return queryDataCollectionsWhere(userId, Collections.singletonMap("createdAt", createdAt))
                .flatMap(new Function<RealmResults<DataCollection>, ObservableSource<DataCollection>>() {
                    @Override
                    public ObservableSource<DataCollection> apply(RealmResults<DataCollection> list) throws Exception {
                        AppLogger.logInfo(LOG_TAG, StringUtils.formatLocale("removeChestEcgData, createdAt=%d, resultSize=%s",
                                createdAt, list ==  null ? null : list.size()));
                        return Observable.just(list.get(0));
                    }
                })
                .map(new Function<DataCollection, List<DataCollection>>() {
                    @Override
                    public List<DataCollection> apply(DataCollection group) throws Exception {
                        return queryGroupData(userId, group.realmGet$groupId());
                    }
                })
                .flatMap(new Function<List<DataCollection>, ObservableSource<DataCollection>>() {
                    @Override
                    public ObservableSource<DataCollection> apply(List<DataCollection> list) throws Exception {
                        return Observable.fromIterable(list);
                    }
                })
                .all(new Predicate<DataCollection>() {
                    @Override
                    public boolean test(DataCollection dataCollection) throws Exception {
                        // all emits false at the first record whose removal returns false and
                        // stops consuming, so later group members are not removed.
                        return removeEcgFromLocalAndCloud(dataCollection);
                    }
                });
    }

    /**
     * Runs synchronously on the caller's thread. The returned results are live and bound to the
     * Realm obtained here.
     */
    public RealmResults<DataCollection> queryGroupData(String userId, long groupId) {
        return RealmManager.getRealm().where(DataCollection.class)
                .equalTo("userId", userId)
                .equalTo("groupId", groupId)
                .findAllSorted("createdAt", Sort.ASCENDING);
    }

    /**
     * Returns the server's answer. The cloud delete runs first, and the record is then removed
     * locally whatever that answer was.
     */
    private boolean removeEcgFromLocalAndCloud(DataCollection dataCollection) {
        AppLogger.logInfo(LOG_TAG, "removeEcgFromLocalAndCloud, t=" + Thread.currentThread().getName());
        // The record's fields are read here, before deleteFromRealm makes the object unreadable.
        Boolean deleteRes = EcgWebApi.deleteEcgHealthData(Keeper2.getUserId(),
                dataCollection.realmGet$createdAt(),
                dataCollection.realmGet$groupId(),
                dataCollection.realmGet$measureType());

        // 从本地删除
        Realm r = RealmManager.getRealm();
        r.beginTransaction();
        dataCollection.deleteFromRealm();
        r.commitTransaction();
        r.close();

        // A null server result counts as failure.
        return deleteRes != null ? deleteRes : false;
    }

    /**
     * Pushes the group's CHEST_HEART record to the server only if it is marked synced; otherwise
     * it emits true without a network call. Only groupId is read from dc at call time.
     */
    public Observable<Boolean> updateFirstChestBySelfCloud(DataCollection dc) {
        final long groupId = dc.realmGet$groupId();
        dc.realmGet$rrPeaks();

        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(final ObservableEmitter<Boolean> emitter) throws Exception {
                Realm r = RealmManager.getRealm();
                final DataCollection first = r.where(DataCollection.class)
                        .equalTo("groupId", groupId)
                        .equalTo("measureType", "CHEST_HEART")
                        .findFirst();

                AppLogger.logDebug(LOG_TAG, "updateFirstChestBySelfCloud");

                final ECGHealthMetaData option = EcgUploadWebApi.convertToMetaData(first);
                if (first.realmGet$isSynced()) {
                    // Success emits true. Failure becomes onError carrying the server message,
                    // whereas updateToInvalid emits false instead.
                    EcgUploadWebApi.updateEcgHealthData(option, new UploadCallback() {
                        @Override
                        public void onSuccess() {
                            emitter.onNext(true);
                        }

                        @Override
                        public void onFailure(String msg) {
                            emitter.onError(new Exception(msg));
                        }
                    });
                } else {
                    emitter.onNext(true);
                }

                r.close();

            }
        });
    }
}
