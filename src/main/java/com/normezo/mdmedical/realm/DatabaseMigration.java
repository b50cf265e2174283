/*
 * Realm migration that upgrades the DataCollection schema step by step and sets the new fields to
 * zero on existing objects. The steps build on each other: a store at version 0 or 1 gets stopTime
 * and then both version-2 fields, while version 2 gets only those two. equals and hashCode make
 * every instance equal to any other.
 */
package com.normezo.mdmedical.realm;

import com.normezo.mdmedical.utils.AppLogger;

import io.realm.DynamicRealm;
import io.realm.DynamicRealmObject;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

/**
 * 数据库版本以及Schema迁移
 */
public class DatabaseMigration implements RealmMigration {

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        AppLogger.logDebug("DatabaseMigration", "old version:" + oldVersion + ", new version:" + newVersion);
        // Equal versions mean nothing to migrate, so the schema is left as it is.
        if (oldVersion == newVersion) {
            return;
        }

        RealmSchema schema = realm.getSchema();

        // v0/v1: add new field
        if (oldVersion == 0 || oldVersion == 1) {
            schema.get("DataCollection")
                  .addField("stopTime", Long.class)
                  .transform(new RealmObjectSchema.Function() {
                      @Override
                      public void apply(DynamicRealmObject obj) {
                          obj.set("stopTime", Integer.valueOf(0));
                      }
                  });
        }

        // v2 (and the older versions, upgraded above): add new fields
        if (oldVersion <= 2) {
            RealmObjectSchema obj = schema.get("DataCollection");
            obj.addField("totalRrPeaks", Integer.class)
               .transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        obj.set("totalRrPeaks", Integer.valueOf(0));
                    }
            });

            obj.addField("totalDurationSec", Long.class)
                .transform(new RealmObjectSchema.Function() {
                    @Override
                    public void apply(DynamicRealmObject obj) {
                        obj.set("totalDurationSec", Integer.valueOf(0));
                    }
            });

        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality by type alone, so any two DatabaseMigration objects compare equal.
        return other instanceof DatabaseMigration;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps hashCode consistent with that equals.
        return 37;
    }
}
