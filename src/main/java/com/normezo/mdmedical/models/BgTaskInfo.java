/*
 * Realm-stored record of a background task, keyed by a string id and holding a type code, the task
 * described as JSON text, creation and update times, a failure counter and a foreign key. The
 * realmGet$ and realmSet$ methods implement the Realm proxy interface by reading and writing the
 * public fields directly, and the rest of the class goes through them instead of the fields.
 */
package com.normezo.mdmedical.models;

import io.realm.RealmObject;
import io.realm.BgTaskInfoRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

public class BgTaskInfo extends RealmObject implements BgTaskInfoRealmProxyInterface {
    /**
     * As the primary key, each stored task needs a distinct _id; Realm will not keep two rows with
     * the same value.
     */
    @PrimaryKey
    public String   _id;
    public int      type;
    public String   taskJsonDesc;
    public long     createTime;
    public long     updateTime;
    public int      failCount;
    public String   foreignKey;

    @Override
    public String toString() {
        // Reads through the accessors rather than the fields, so a managed Realm proxy reports
        // stored values; updateTime and foreignKey are not printed.
        return "BgTaskInfo{" +
                "_id='" + realmGet$_id() + '\'' +
                ", type=" + realmGet$type() +
                ", taskJsonDesc=" + realmGet$taskJsonDesc() +
                ", createTime=" + realmGet$createTime() +
                ", failCount=" + realmGet$failCount() +
                '}';
    }

    @Override
    public String realmGet$_id() {
        return _id;
    }

    @Override
    public long realmGet$createTime() {
        return createTime;
    }

    @Override
    public int realmGet$failCount() {
        return failCount;
    }

    @Override
    public String realmGet$foreignKey() {
        return foreignKey;
    }

    @Override
    public String realmGet$taskJsonDesc() {
        return taskJsonDesc;
    }

    @Override
    public int realmGet$type() {
        return type;
    }

    @Override
    public long realmGet$updateTime() {
        return updateTime;
    }

    @Override
    public void realmSet$_id(String value) {
        _id = value;
    }

    @Override
    public void realmSet$createTime(long value) {
        createTime = value;
    }

    @Override
    public void realmSet$failCount(int value) {
        failCount = value;
    }

    @Override
    public void realmSet$foreignKey(String value) {
        foreignKey = value;
    }

    @Override
    public void realmSet$taskJsonDesc(String value) {
        taskJsonDesc = value;
    }

    @Override
    public void realmSet$type(int value) {
        type = value;
    }

    @Override
    public void realmSet$updateTime(long value) {
        updateTime = value;
    }
}
