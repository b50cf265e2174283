/*
 * Hands out Realm instances that share one lazily built configuration at schema version 3.
 * getRealm opens a Realm per call and turns on auto-refresh only on a thread that has a Looper and
 * is not named as an IntentService worker. migrateRealm applies DatabaseMigration to that same
 * configuration, and the singleton object holds no state of its own.
 */
package com.normezo.mdmedical.realm;

import android.os.Looper;

import com.normezo.mdmedical.utils.AppLogger;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.io.FileNotFoundException;

/**
 * 数据库管理类
 */
public class RealmManager {

    private static RealmConfiguration realmConfiguration;
    private static RealmManager instance;

    private RealmManager() {

    }

    public static RealmManager getInstance() {
        if (instance == null) {
            synchronized (RealmManager.class) {
                if (instance == null) {
                    instance = new RealmManager();
                }
            }
        }

        return instance;
    }

    public static Realm getRealm() {
        Realm realm = Realm.getInstance(getRealmConfiguration());
        // Auto-refresh needs a Looper; a thread named IntentService[Upload] is skipped even if it
        // has one, and only a warning is logged.
        if (Looper.myLooper() != null && !isIntentServiceThread()) {
            realm.setAutoRefresh(true);
            AppLogger.logDebug("RealmManager", "getRealm, setAutoRefresh success, t="
                    + Thread.currentThread().getName());
        } else {
            AppLogger.logWarn("RealmManager", "getRealm, setAutoRefresh fail");
        }
        return realm;
    }

    private static RealmConfiguration getRealmConfiguration() {
        if (realmConfiguration == null) {
            synchronized (RealmManager.class) {
                if (realmConfiguration == null) {
                    // deleteRealmIfMigrationNeeded makes Realm delete the file instead of
                    // migrating when the stored schema differs, so its data is lost on a schema
                    // change.
                    realmConfiguration = new RealmConfiguration.Builder().schemaVersion(3L)
                            .deleteRealmIfMigrationNeeded().build();
                }
            }
        }

        return realmConfiguration;
    }

    private static boolean isIntentServiceThread() {
        String threadName = Thread.currentThread().getName();
        return (threadName != null && threadName.startsWith("IntentService["));
    }

    /**
     * db migration :数据库迁移
     */
    public void migrateRealm() {
        try {
            // When Realm reports no file to migrate, the FileNotFoundException is caught and the
            // call returns without doing anything.
            Realm.migrateRealm(getRealmConfiguration(), new DatabaseMigration());
        } catch (FileNotFoundException e) {

        }
    }
}
