/*
 * Carries a file name, separate URIs for reading and writing the file, and an update time, and can
 * print itself as JSON.
 */
package com.normezo.mdmedical.web.model;

import com.google.gson.Gson;

/**
 * Describe:  获取文件的实体
 */
public class PutURLModel {
    private static final String TAG = "PutURLModel";
    /*
     * 文件名
     */
    private String fileName;
    /*
     * get 的 文件地址
     */
    private String getURI;
    /**
     * put 的 文件地址
     */
    private String putURI;
    /**
     * 更新的时间
     */
    private long updateTime;

    public String getFileName() {
        return fileName;
    }

    public String getGetURI() {
        return getURI;
    }

    public String getPutURI() {
        return putURI;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setGetURI(String getURI) {
        this.getURI = getURI;
    }

    public void setPutURI(String putURI) {
        this.putURI = putURI;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    @Override
    public String toString() {
        // Gson serializes the instance fields by reflection, leaving out the static TAG and, by
        // default, any null field: with only fileName "a" set, this gives
        // {"fileName":"a","updateTime":0}.
        return new Gson().toJson(this);
    }
}
