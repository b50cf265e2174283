/*
 * Base for reply objects. Gson fills the error code, result, user id, two mutime forms and a
 * nextActions list from shared keys, and subclasses add their own payload. hasError decides
 * failure from error_code alone and never looks at result.
 */
package com.normezo.passport.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Entity implements Serializable {

    @SerializedName("error_code")
    private String errorCode;
    /**
     * mutime and mutime_long arrive as separate keys and are stored independently. Nothing here
     * keeps the string and the long in step.
     */
    @SerializedName("mutime")
    private String mutime;
    /**
     * A primitive, so it is left at 0 when mutime_long is absent.
     */
    @SerializedName("mutime_long")
    private long mutimeLong;
    @SerializedName("nextActions")
    private List<NextActions> nextActions;
    @SerializedName("result")
    private String result;
    @SerializedName("user_id")
    private String userId;

    public String getErrorCode() {
        return errorCode;
    }

    public String getMutime() {
        return mutime;
    }

    public long getMutimeLong() {
        return mutimeLong;
    }

    public List<NextActions> getNextActions() {
        return nextActions;
    }

    public String getResult() {
        return result;
    }

    public String getUserId() {
        return userId;
    }

    public boolean hasError() {
        // TextUtils.isEmpty treats null and a zero-length string alike. A missing or zero-length
        // error_code therefore counts as success, whatever result holds.
        return !TextUtils.isEmpty(errorCode);
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setMutime(String mutime) {
        this.mutime = mutime;
    }

    public void setMutimeLong(long mutimeLong) {
        this.mutimeLong = mutimeLong;
    }

    public void setNextActions(List<NextActions> nextActions) {
        this.nextActions = nextActions;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
