package com.normezo.passport.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One host's resolution record. cnames and ips stay null until set, so check before iterating; ttl
 * reads 0 when absent and has no unit fixed here.
 */
public class HttpDNS {

    @SerializedName("cnames")
    private List<String> cnames;
    @SerializedName("host")
    private String host;
    @SerializedName("ips")
    private List<String> ips;
    @SerializedName("ttl")
    private long ttl;

    public HttpDNS() {
    }

    public List<String> getCnames() {
        return cnames;
    }

    public String getHost() {
        return host;
    }

    public List<String> getIps() {
        return ips;
    }

    public long getTtl() {
        return ttl;
    }

    public void setCnames(List<String> cnames) {
        this.cnames = cnames;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setIps(List<String> ips) {
        this.ips = ips;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }
}
