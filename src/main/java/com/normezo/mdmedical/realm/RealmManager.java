package com.normezo.mdmedical.realm;

import android.os.Looper;

import com.normezo.mdmedical.utils.AppLogger;

import io.realm.m;
import io.realm.q;

import java.io.FileNotFoundException;

/**
 * 数据库管理类
 */
public class RealmManager {

    private static q realmConfiguration;
    private static RealmManager instance;

    private RealmManager() {

    }

    /**
     * Creates the single instance lazily; the lock is taken only while it is still null.
     */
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

    public static m getRealm() {
        // Auto-refresh is enabled only on threads with a Looper whose name does not start with
        // "IntentService["; other threads still get the realm, with only a warning logged.
        m realm = m.b(getRealmConfiguration());
        if (Looper.myLooper() != null && !isIntentServiceThread()) {
            ((io.realm.b_2) realm).a(true);
            AppLogger.logDebug("RealmManager", "getRealm, setAutoRefresh success, t="
                    + Thread.currentThread().getName());
        } else {
            AppLogger.logWarn("RealmManager", "getRealm, setAutoRefresh fail");
        }
        return realm;
    }

    /**
     * Built once and shared, so getRealm and migrateRealm always use the same configuration.
     */
    private static q getRealmConfiguration() {
        if (realmConfiguration == null) {
            synchronized (RealmManager.class) {
                if (realmConfiguration == null) {
                    realmConfiguration = new q.a_2().a(3L)
                            .a().c();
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
        // A FileNotFoundException is caught and ignored, so the call returns quietly.
        try {
            m.a(getRealmConfiguration(), new DatabaseMigration());
        } catch (FileNotFoundException e) {

        }
    }
}
