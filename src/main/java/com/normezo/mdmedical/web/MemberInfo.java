/*
 * Carries one member's profile as private fields with setters only, and SyncUserInfoWebApi sends
 * it as the request body. toString renders the fields as JSON through a new Gson instance, so
 * logging an instance shows the values that were set.
 */
package com.normezo.mdmedical.web;

import com.google.gson.Gson;

public class MemberInfo {
    /**
     * Fields never set keep 0 or null, and Gson leaves null strings out of toString by default.
     */
    private int relation;
    private long createTime;
    private String birthday;
    private int sex;
    private long updateTime;
    private String localId;
    private int height;
    private String name;
    private int status;
    private String remark;
    private int source;
    private String appId;

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
