package com.normezo.mdmedical;

/**
 * The hosts of the app's servers: the API server (getBaseHost) and the one that serves the legal
 * text versions (getAosHost). Both end in "/", as Retrofit needs; the setters point the app at
 * other servers.
 */
public class AppConfig {
    private static final AppConfig INSTANCE = new AppConfig();

    private String baseHost = "https://api.mdmedical.example/";
    private String aosHost = "https://aos.mdmedical.example/";

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    public String getBaseHost() {
        return baseHost;
    }

    public String getAosHost() {
        return aosHost;
    }

    public void setBaseHost(String baseHost) {
        this.baseHost = baseHost;
    }

    public void setAosHost(String aosHost) {
        this.aosHost = aosHost;
    }
}
