/*
 * Carries the settings for one web page (address, titles, flags and optional extra parameters)
 * between screens as a Parcelable, and prints itself as Gson JSON. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order, with booleans as single bytes.
 * CREATOR rebuilds items through that constructor.
 */
package com.normezo.mdmedical.ui.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class WebItem implements Parcelable {

    private boolean isFromNotification;

    public boolean javaScriptEnabled;

    public String url;

    public String title;

    public String subtitle;

    private boolean isShareable;

    public boolean needsLogin;

    public String referrer;

    public boolean isLocal;

    private Map<String, String> extraParams;

    public WebItem() {
        javaScriptEnabled = true;
        isLocal = false;
        isShareable = false;
        extraParams = null;
        isFromNotification = false;
    }

    public WebItem(String url) {
        this(url, null, true, null);
    }

    public WebItem(String url, String title) {
        this(url, title, true, null);
    }

    /**
     * Fields first get the same defaults as the no-argument constructor, then the arguments
     * overwrite url, title, javaScriptEnabled and extraParams; the one- and two-argument forms
     * pass true for JavaScript and no extra parameters.
     */
    public WebItem(String url, String title, boolean javaScriptEnabled, Map<String, String> extraParams) {
        this.javaScriptEnabled = true;
        isLocal = false;
        isShareable = false;
        this.extraParams = null;
        isFromNotification = false;
        this.url = url;
        this.title = title;
        this.javaScriptEnabled = javaScriptEnabled;
        this.extraParams = extraParams;
    }

    public static final Creator<WebItem> CREATOR = new Creator() {
        public WebItem createFromParcel(Parcel in) {
            return new WebItem(in);
        }

        public WebItem[] newArray(int size) {
            return new WebItem[size];
        }
    };


    public String toString() {
        return new Gson().toJson(this);
    }


    public int describeContents() {
        return 0;
    }


    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.isFromNotification ? 1 : 0));
        dest.writeByte((byte) (this.javaScriptEnabled ? 1 : 0));
        dest.writeString(this.url);
        dest.writeString(this.title);
        dest.writeString(this.subtitle);
        dest.writeByte((byte) (this.isShareable ? 1 : 0));
        dest.writeByte((byte) (this.needsLogin ? 1 : 0));
        dest.writeString(this.referrer);
        dest.writeByte((byte) (this.isLocal ? 1 : 0));
        // Both branches call writeMap; Parcel writes a null map as a -1 length, which readHashMap
        // turns back into null.
        if (this.extraParams != null) {
            dest.writeMap(this.extraParams);
        } else {
            dest.writeMap(null);
        }
    }

    /**
     * Reads in writeToParcel's order: flag, flag, three strings, two flags, string, flag, map;
     * changing either side alone shifts every later value.
     */
    protected WebItem(Parcel in) {
        this.javaScriptEnabled = true;
        this.isLocal = false;
        this.isShareable = false;
        this.extraParams = null;
        this.isFromNotification = false;
        this.isFromNotification = in.readByte() != 0;
        this.javaScriptEnabled = in.readByte() != 0;
        this.url = in.readString();
        this.title = in.readString();
        this.subtitle = in.readString();
        this.isShareable = in.readByte() != 0;
        this.needsLogin = in.readByte() != 0;
        this.referrer = in.readString();
        this.isLocal = in.readByte() != 0;
        HashMap tmpMap = in.readHashMap(Map.class.getClassLoader());
        // An empty map, like a null one, leaves extraParams null, so a round trip turns an empty
        // map into null.
        if (tmpMap != null && tmpMap.size() > 0) {
            this.extraParams = tmpMap;
        }

    }
}
