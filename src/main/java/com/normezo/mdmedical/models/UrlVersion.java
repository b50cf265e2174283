package com.normezo.mdmedical.models;

import com.c.a.a.c_2;

import java.io.Serializable;

/**
 * Public fields set directly; metaKey and metaValue carry the c_2 keys meta_key and meta_value.
 */
public class UrlVersion implements Serializable {
    public String title;
    public int version;
    public int category;
    public String target;

    @c_2(a = "meta_key")
    public String metaKey;
    @c_2(a = "meta_value")
    public String metaValue;
}
