package com.normezo.passport.entity;

import com.c.a.a.c_2;

import java.util.List;

/**
 * One host's resolution record. cnames and ips stay null until set, so check before iterating; ttl
 * reads 0 when absent and has no unit fixed here.
 */
public class HttpDNS {

    @c_2(a = "cnames")
    private List<String> cnames;
    @c_2(a = "host")
    private String host;
    @c_2(a = "ips")
    private List<String> ips;
    @c_2(a = "ttl")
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
