package com.normezo.mdmedical.database.table;

/**
 * Row of the ActivityDataRecord table; date is the primary key, so there is one row per date
 * value.
 */
public class ActivityDataRecord {

    public long date;

    public int type;
    public int source;
    public String summary;
    public String userSummary;
    public String index;
    public byte[] data;
    public byte[] hrData;

    // summary of hr value
    public String hrSummary;

    // whether this record was synchronized
    public int sync;
    public int timeZone;
    public String deviceId;
}
