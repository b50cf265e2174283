package com.normezo.mdmedical.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Public fields set directly; metaKey and metaValue carry the SerializedName keys meta_key and meta_value.
 */
public class UrlVersion implements Serializable {
    public String title;
    public int version;
    public int category;
    public String target;

    @SerializedName("meta_key")
    public String metaKey;
    @SerializedName("meta_value")
    public String metaValue;
}
