package com.normezo.mdmedical.realm;

import com.normezo.mdmedical.utils.AppLogger;

import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;
import io.realm.h;
import io.realm.i;
import io.realm.s;

/**
 * 数据库版本以及Schema迁移
 */
public class DatabaseMigration implements s {

    /**
     * Upgrades the DataCollection schema based on oldVersion; equal versions return without
     * touching the schema.
     */
    @Override
    public void a(final h realm, long oldVersion, long newVersion) {
        AppLogger.logDebug("DatabaseMigration", "old version:" + oldVersion + ", new version:" + newVersion);
        if (oldVersion == newVersion) {
            return;
        }

        RealmSchema schema = realm.l();

        // v0/v1: add new field
        if (oldVersion == 0 || oldVersion == 1) {
            // Every existing object gets stopTime 0.
            schema.a("DataCollection")
                  .a("stopTime", Long.class)
                  .a(new RealmObjectSchema.c_2() {
                      @Override
                      public void a(i obj) {
                          obj.a("stopTime", Integer.valueOf(0));
                      }
                  });
        }

        // v2: add new fields
        if (oldVersion == 2) {
            // Both new fields start at 0 for every existing object.
            RealmObjectSchema obj = schema.a("DataCollection");
            obj.a("totalRrPeaks", Integer.class)
               .a(new RealmObjectSchema.c_2() {
                    @Override
                    public void a(i obj) {
                        obj.a("totalRrPeaks", Integer.valueOf(0));
                    }
            });

            obj.a("totalDurationSec", Long.class)
                .a(new RealmObjectSchema.c_2() {
                    @Override
                    public void a(i obj) {
                        obj.a("totalDurationSec", Integer.valueOf(0));
                    }
            });

        }
    }

    /**
     * Any two DatabaseMigration instances are equal, and hashCode is constant to match, so
     * separate instances are interchangeable wherever equals or hashCode is used.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseMigration;
    }

    @Override
    public int hashCode() {
        return 37;
    }
}
