/*
 * Holds one ECG history entry as public fields, extending the lifecycle ViewModel class but used
 * here only as a data holder. An entry can nest further entries in children, so a list of them
 * forms a tree. The two-argument constructor fills just type and startTime, while the full
 * constructor sets every field except children, labels and tags.
 */
package com.normezo.mdmedical.viewmodel.pojo;

import android.arch.lifecycle.ViewModel;

import java.util.List;

public class EcgHistoryDataVM extends ViewModel {
    public int type;
    public long startTime;
    public long endTime;
    public String measureType;
    public List<EcgHistoryDataVM> children;

    public long duration;
    public String deviceMac;
    public long groupId;
    public String groupName;

    public String[] labels;
    public String[] tags;


    /**
     * Fields not set here stay at their defaults: null for strings, lists and arrays, and 0 for
     * numbers.
     */
    public EcgHistoryDataVM(int type, long startTime){
        this.type = type;
        this.startTime = startTime;
    }

    public EcgHistoryDataVM(int type, String measureType, long startTime, long endTime, long duration, String deviceMac, long groupId, String groupName){
        this.type = type;
        this.startTime = startTime;
        this.endTime = endTime;
        this.measureType = measureType;
        this.duration = duration;
        this.deviceMac = deviceMac;
        this.groupId = groupId;
        this.groupName = groupName;
    }

    public void setChildren(List<EcgHistoryDataVM> children){
        this.children = children;
    }

    public void setTags(String[] tags){
        this.tags = tags;
    }



    public List<EcgHistoryDataVM> getChildren(){
        return this.children;
    }

    public String[] getTags(){
        return this.tags;
    }

    @Override
    public String toString() {
        return "EcgHistoryDataVM{" +
                "startTime=" + startTime +
                ", measureType='" + measureType + '\'' +
                ", groupId=" + groupId +
                '}';
    }

}
