/*
 * Stores one person's record in Realm. Public fields hold name, contact, body and birth data, plus
 * localId, userID, createdAt and isSynced. Every realmGet$ and realmSet$ method only reads or
 * writes its field, and the constructor and clone go through those setters. equals and hashCode
 * use the same nine personal fields, so records that differ only in displayName or the id and sync
 * fields compare and hash alike. friendlyDesc, printDesc and toString render chosen fields as
 * text.
 */
package com.normezo.mdmedical.models;

import com.normezo.mdmedical.utils.DateUtils;

import io.realm.RealmObject;
import io.realm.UserInfoRealmProxyInterface;

public class UserInfo extends RealmObject implements UserInfoRealmProxyInterface {

    /**
     * Codes stored in sex; -1 marks an unset gender.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_UNDEFINE = -1;


    public String localId;
    public String firstName;
    public String lastName;
    public String displayName;
    public String remark;
    public String phone;
    public String userID;
    public int height;
    public int weight;
    public int sex;
    public int birthYear;
    public int birthMonth;
    public long createdAt;
    public boolean isSynced;

    public UserInfo() {
    }

    /**
     * userID, createdAt and isSynced keep their defaults of null, 0 and false, so callers must set
     * them separately.
     */
    public UserInfo(String localId, String firstName, String lastName, String displayName, String remark, String phone, int height, int weight, int sex, int birthYear, int birthMonth) {
        realmSet$localId(localId);
        realmSet$firstName(firstName);
        realmSet$lastName(lastName);
        realmSet$displayName(displayName);
        realmSet$remark(remark);
        realmSet$phone(phone);
        realmSet$height(height);
        realmSet$weight(weight);
        realmSet$sex(sex);
        realmSet$birthMonth(birthMonth);
        realmSet$birthYear(birthYear);
    }

    /**
     * 克隆副本
     */
    @Override
    public UserInfo clone() {
        // Copies the ten personal fields, displayName included, onto a new instance; localId,
        // userID, createdAt and isSynced stay at their defaults, so the copy carries no identity
        // or sync state from the original.
        UserInfo userInfo = new UserInfo();
        userInfo.realmSet$firstName(realmGet$firstName());
        userInfo.realmSet$lastName(realmGet$lastName());
        userInfo.realmSet$displayName(realmGet$displayName());
        userInfo.realmSet$phone(realmGet$phone());
        userInfo.realmSet$remark(realmGet$remark());
        userInfo.realmSet$weight(realmGet$weight());
        userInfo.realmSet$height(realmGet$height());
        userInfo.realmSet$birthYear(realmGet$birthYear());
        userInfo.realmSet$birthMonth(realmGet$birthMonth());
        userInfo.realmSet$sex(realmGet$sex());
        return userInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UserInfo) {
            UserInfo that = (UserInfo) obj;
            // Compares only the personal fields, not localId, userID, createdAt or isSynced.
            // String fields may be null; two nulls are equal.
            return equalsNullable(this.realmGet$firstName(), that.realmGet$firstName())
                    && (this.realmGet$lastName() == null ? that.realmGet$lastName() == null
                            : this.realmGet$lastName().equals(that.realmGet$lastName()))
                    && equalsNullable(this.realmGet$remark(), that.realmGet$remark())
                    && equalsNullable(this.realmGet$phone(), that.realmGet$phone())
                    && this.realmGet$sex() == that.realmGet$sex()
                    && this.realmGet$height() == that.realmGet$height()
                    && this.realmGet$weight() == that.realmGet$weight()
                    && this.realmGet$birthYear() == that.realmGet$birthYear()
                    && this.realmGet$birthMonth() == that.realmGet$birthMonth();
        } else {
            // Any object that is not a UserInfo, null included, is unequal.
            return false;
        }
    }

    /**
     * Null-aware match: both null gives true, exactly one null gives false, otherwise
     * String.equals decides.
     */
    private static boolean equalsNullable(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Folds the same nine fields as equals with the multiply-by-31 step, a null string
        // counting as 0, so equal records always produce equal hashes.
        int result = realmGet$firstName() == null ? 0 : realmGet$firstName().hashCode();
        result = 31 * result + (realmGet$lastName() == null ? 0 : realmGet$lastName().hashCode());
        result = 31 * result + (realmGet$remark() == null ? 0 : realmGet$remark().hashCode());
        result = 31 * result + (realmGet$phone() == null ? 0 : realmGet$phone().hashCode());
        result = 31 * result + realmGet$sex();
        result = 31 * result + realmGet$height();
        result = 31 * result + realmGet$weight();
        result = 31 * result + realmGet$birthYear();
        result = 31 * result + realmGet$birthMonth();
        return result;
    }

    /**
     * 友好的描述
     */
    public String friendlyDesc() {
        // Two lines, displayName then remark; StringBuilder renders a null value as the text
        // "null".
        StringBuilder userDesc = new StringBuilder();
        userDesc.append(realmGet$displayName()).append("\n");
        userDesc.append(realmGet$remark());
        return userDesc.toString();
    }

    /**
     * 格式化打印用户信息
     */
    public String printDesc() {
        // Comma-separated in the order lastName, firstName, sex, birthYear, birthMonth, height,
        // weight, with a trailing comma, for example "L,F,1,1990,5,175,70,".
        StringBuilder userDesc = new StringBuilder();
        userDesc.append(realmGet$lastName()).append(",");
        userDesc.append(realmGet$firstName()).append(",");
        userDesc.append(realmGet$sex()).append(",");
        userDesc.append(realmGet$birthYear()).append(",");
        userDesc.append(realmGet$birthMonth()).append(",");
        userDesc.append(realmGet$height()).append(",");
        userDesc.append(realmGet$weight()).append(",");
        return userDesc.toString();
    }

    /**
     * Each realmGet$ and realmSet$ method from here on only returns or assigns the matching public
     * field, with no checks.
     */
    @Override
    public int realmGet$birthMonth() {
        return birthMonth;
    }

    @Override
    public int realmGet$birthYear() {
        return birthYear;
    }

    @Override
    public long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public String realmGet$displayName() {
        return displayName;
    }

    @Override
    public String realmGet$firstName() {
        return firstName;
    }

    @Override
    public int realmGet$height() {
        return height;
    }

    @Override
    public boolean realmGet$isSynced() {
        return isSynced;
    }

    @Override
    public String realmGet$lastName() {
        return lastName;
    }

    @Override
    public String realmGet$localId() {
        return localId;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public String realmGet$remark() {
        return remark;
    }

    @Override
    public int realmGet$sex() {
        return sex;
    }

    @Override
    public String realmGet$userID() {
        return userID;
    }

    @Override
    public int realmGet$weight() {
        return weight;
    }

    @Override
    public void realmSet$birthMonth(int birthMonth) {
        this.birthMonth = birthMonth;
    }

    @Override
    public void realmSet$birthYear(int birthYear) {
        this.birthYear = birthYear;
    }

    @Override
    public void realmSet$createdAt(long createdAt) {
        this.createdAt = createdAt;
    }

    @Override
    public void realmSet$displayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public void realmSet$firstName(String firstName) {
        this.firstName = firstName;
    }

    @Override
    public void realmSet$height(int height) {
        this.height = height;
    }

    @Override
    public void realmSet$isSynced(boolean isSynced) {
        this.isSynced = isSynced;
    }

    @Override
    public void realmSet$lastName(String lastName) {
        this.lastName = lastName;
    }

    @Override
    public void realmSet$localId(String localId) {
        this.localId = localId;
    }

    @Override
    public void realmSet$phone(String phone) {
        this.phone = phone;
    }

    @Override
    public void realmSet$remark(String remark) {
        this.remark = remark;
    }

    @Override
    public void realmSet$sex(int sex) {
        this.sex = sex;
    }

    @Override
    public void realmSet$userID(String userID) {
        this.userID = userID;
    }

    @Override
    public void realmSet$weight(int weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        // Starts with a newline and right-aligns the labels; createdAt goes through
        // DateUtils.formatDateTime, while displayName, localId, userID, sex and isSynced are not
        // printed.
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("       name").append(" : ").append(realmGet$lastName()).append(",").append(realmGet$firstName()).append("\n");
        sb.append("      phone").append(" : ").append(realmGet$phone()).append("\n");
        sb.append("     remark").append(" : ").append(realmGet$remark()).append("\n");
        sb.append("     height").append(" : ").append(realmGet$height()).append("\n");
        sb.append("     weight").append(" : ").append(realmGet$weight()).append("\n");
        sb.append(" birth_year").append(" : ").append(realmGet$birthYear()).append("\n");
        sb.append("birth_month").append(" : ").append(realmGet$birthMonth()).append("\n");
        sb.append("createdAt").append(" : ").append(DateUtils.formatDateTime(realmGet$createdAt())).append("\n");
        return sb.toString();
    }
}
