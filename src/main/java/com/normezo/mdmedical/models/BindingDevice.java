/*
 * Gson-mapped record of a device binding: identifiers, type and source codes, a binding status and
 * several sync and status timestamps, each field tied to a JSON key by @SerializedName.
 * BindingDeviceListWrapper reads a JSON object whose "items" array holds such records. Apart from
 * isBound and toString the methods are plain accessors, with some setters overloaded for int and
 * long arguments. The class and its wrapper implement Serializable so instances can go through
 * Java serialisation.
 */
package com.normezo.mdmedical.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BindingDevice implements Serializable {

    /**
     * Held as raw text; nothing in this class parses it.
     */
    @SerializedName("additionalInfo")
    private String additionalInfo;

    /**
     * Unlike the long time fields this is an int, so it cannot hold values beyond the int range.
     */
    @SerializedName("applicationTime")
    private int applicationTime;

    /**
     * Only the value 1 counts as bound in isBound.
     */
    @SerializedName("bindingStatus")
    private int bindingStatus;

    @SerializedName("deviceId")
    private String deviceId;

    @SerializedName("deviceSource")
    private int deviceSource;

    @SerializedName("deviceType")
    private int deviceType;

    @SerializedName("lastBindingPlatform")
    private String lastBindingPlatform;

    /**
     * Gson builds objects through the no-argument constructor, so a key missing from the JSON
     * leaves this and the other time fields at 0 and the string fields at null.
     */
    @SerializedName("lastDataSyncTime")
    private long lastDataSyncTime;

    @SerializedName("lastECGDataSyncTime")
    private long lastECGDataSyncTime;

    @SerializedName("lastRRDataSyncTime")
    private long lastRRDataSyncTime;

    @SerializedName("lastHeartRateDataSyncTime")
    private long lastHeartRateDataSyncTime;

    @SerializedName("lastStatusUpdateTime")
    private long lastStatusUpdateTime;

    @SerializedName("macAddress")
    private String macAddress;

    /**
     * Lets Gson parse a JSON object of the form {"items":[...]} into a list of devices.
     */
    public static class BindingDeviceListWrapper implements Serializable {

        @SerializedName("items")
        private List<BindingDevice> items;

        /**
         * Returns the parsed list as it stands; it is null when the "items" key was absent.
         */
        public List<BindingDevice> getItems() {
            return items;
        }
    }

    public BindingDevice() {

    }

    public long getLastECGDataSyncTime() {
        return lastECGDataSyncTime;
    }

    public void setLastECGDataSyncTime(long lastECGDataSyncTime) {
        this.lastECGDataSyncTime = lastECGDataSyncTime;
    }

    /**
     * An int argument selects this overload rather than the long one, and it is widened to long,
     * so both store the same value.
     */
    public void setLastECGDataSyncTime(int lastECGDataSyncTime) {
        this.lastECGDataSyncTime = lastECGDataSyncTime;
    }

    public long getLastRRDataSyncTime() {
        return lastRRDataSyncTime;
    }

    /**
     * Only an int overload exists for this field, so a caller holding a long value must narrow it
     * first.
     */
    public void setLastRRDataSyncTime(int lastRRDataSyncTime) {
        this.lastRRDataSyncTime = lastRRDataSyncTime;
    }

    public long getLastHeartRateDataSyncTime() {
        return lastHeartRateDataSyncTime;
    }

    public void setLastHeartRateDataSyncTime(long lastHeartRateDataSyncTime) {
        this.lastHeartRateDataSyncTime = lastHeartRateDataSyncTime;
    }

    public void setLastHeartRateDataSyncTime(int lastHeartRateDataSyncTime) {
        this.lastHeartRateDataSyncTime = lastHeartRateDataSyncTime;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public int getApplicationTime() {
        return applicationTime;
    }

    public int getBindingStatus() {
        return bindingStatus;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getDeviceSource() {
        return deviceSource;
    }

    public int getDeviceType() {
        return deviceType;
    }

    public String getLastBindingPlatform() {
        return lastBindingPlatform;
    }

    public long getLastDataSyncTime() {
        return lastDataSyncTime;
    }

    public long getLastStatusUpdateTime() {
        return lastStatusUpdateTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Any other status, such as 0 or 2, returns false.
     */
    public boolean isBound() {
        return bindingStatus == 1;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setApplicationTime(int applicationTime) {
        this.applicationTime = applicationTime;
    }

    public void setBindingStatus(int bindingStatus) {
        this.bindingStatus = bindingStatus;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceSource(int deviceSource) {
        this.deviceSource = deviceSource;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setLastBindingPlatform(String lastBindingPlatform) {
        this.lastBindingPlatform = lastBindingPlatform;
    }

    public void setLastDataSyncTime(long lastDataSyncTime) {
        this.lastDataSyncTime = lastDataSyncTime;
    }

    public void setLastDataSyncTime(int lastDataSyncTime) {
        this.lastDataSyncTime = lastDataSyncTime;
    }

    public void setLastStatusUpdateTime(long lastStatusUpdateTime) {
        this.lastStatusUpdateTime = lastStatusUpdateTime;
    }

    public void setLastStatusUpdateTime(int lastStatusUpdateTime) {
        this.lastStatusUpdateTime = lastStatusUpdateTime;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String toString() {
        // Prints every one of the thirteen fields, including deviceId and macAddress; the quoted
        // fields show null as the text null.
        return "BindingDevice{" +
                "additionalInfo='" + additionalInfo + '\'' +
                ", applicationTime=" + applicationTime +
                ", bindingStatus=" + bindingStatus +
                ", deviceId='" + deviceId + '\'' +
                ", deviceSource=" + deviceSource +
                ", deviceType=" + deviceType +
                ", lastBindingPlatform='" + lastBindingPlatform + '\'' +
                ", lastDataSyncTime=" + lastDataSyncTime +
                ", lastECGDataSyncTime=" + lastECGDataSyncTime +
                ", lastRRDataSyncTime=" + lastRRDataSyncTime +
                ", lastHeartRateDataSyncTime=" + lastHeartRateDataSyncTime +
                ", lastStatusUpdateTime=" + lastStatusUpdateTime +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }
}
