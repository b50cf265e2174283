/*
 * Wraps the list form of a bind reply: the JSON data array becomes a list of BindAccount, next to
 * the inherited Entity fields.
 */
package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BindList extends Entity {

    /**
     * This is null, not an empty list, when the reply has no data key.
     */
    @SerializedName("data")
    private List<BindAccount> accounts;

    public BindList() {
    }

    public List<BindAccount> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<BindAccount> accounts) {
        this.accounts = accounts;
    }
}
