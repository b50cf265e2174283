// Stand-in for Realm (not runnable on a desktop JVM): the accessor interface that Realm's annotation
// processor generates for the model class BgTaskInfo.
package io.realm;

public interface BgTaskInfoRealmProxyInterface {
    String realmGet$_id();
    long realmGet$createTime();
    int realmGet$failCount();
    String realmGet$foreignKey();
    String realmGet$taskJsonDesc();
    int realmGet$type();
    long realmGet$updateTime();
    void realmSet$_id(String value);
    void realmSet$createTime(long value);
    void realmSet$failCount(int value);
    void realmSet$foreignKey(String value);
    void realmSet$taskJsonDesc(String value);
    void realmSet$type(int value);
    void realmSet$updateTime(long value);
}
