// Stand-in for Realm (not runnable on a desktop JVM): the accessor interface that Realm's annotation
// processor generates for the model class UserInfo.
package io.realm;

public interface UserInfoRealmProxyInterface {
    int realmGet$birthMonth();
    int realmGet$birthYear();
    long realmGet$createdAt();
    String realmGet$displayName();
    String realmGet$firstName();
    int realmGet$height();
    boolean realmGet$isSynced();
    String realmGet$lastName();
    String realmGet$localId();
    String realmGet$phone();
    String realmGet$remark();
    int realmGet$sex();
    String realmGet$userID();
    int realmGet$weight();
    void realmSet$birthMonth(int birthMonth);
    void realmSet$birthYear(int birthYear);
    void realmSet$createdAt(long createdAt);
    void realmSet$displayName(String displayName);
    void realmSet$firstName(String firstName);
    void realmSet$height(int height);
    void realmSet$isSynced(boolean isSynced);
    void realmSet$lastName(String lastName);
    void realmSet$localId(String localId);
    void realmSet$phone(String phone);
    void realmSet$remark(String remark);
    void realmSet$sex(int sex);
    void realmSet$userID(String userID);
    void realmSet$weight(int weight);
}
