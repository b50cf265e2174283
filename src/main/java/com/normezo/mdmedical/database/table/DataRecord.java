/*
 * Plain holder for DataRecord values as public fields, with a toString that lists each field.
 */
package com.normezo.mdmedical.database.table;

public class DataRecord {

    /**
     * startTime is the table's primary key, so it identifies the record.
     */
    public long startTime;
    public long stopTime;
    public String tag;
    public String userId;
    public int protocolVersion;
    public String deviceId;
    public int deviceSource;
    public String behaviorName;
    public String customBehaviorName;
    public int productVersion;
    public String zipFileName;
    public int timeZone;

    @Override
    public String toString() {
        // String fields appear in single quotes and numbers bare; a null tag prints as tag='null',
        // and startTime 5 prints as startTime=5.
        return "DataRecord{" +
                "startTime=" + startTime +
                ", stopTime=" + stopTime +
                ", tag='" + tag + '\'' +
                ", userId='" + userId + '\'' +
                ", protocolVersion=" + protocolVersion +
                ", deviceId='" + deviceId + '\'' +
                ", deviceSource=" + deviceSource +
                ", behaviorName='" + behaviorName + '\'' +
                ", customBehaviorName='" + customBehaviorName + '\'' +
                ", productVersion=" + productVersion +
                ", zipFileName='" + zipFileName + '\'' +
                ", timeZone=" + timeZone +
                '}';
    }
}
