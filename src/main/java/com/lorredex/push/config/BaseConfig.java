package com.lorredex.push.config;

/**
 * The app's settings for one environment. Each subclass fills the fields in init(), which the
 * constructor runs, so a configuration is ready as soon as it is created.
 */
public abstract class BaseConfig {
    String adServer;
    String ayServer;
    String ueServer;
    String pdServer;
    boolean reEnabled;
    boolean pnEnabled;

    BaseConfig() {
        init();
    }

    public abstract void init();

    public abstract String environment();

    // Trims a resource value; a missing or blank value becomes null.
    static String normalize(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    public String appId() {
        return adServer;
    }

    public String apiKey() {
        return ayServer;
    }

    public String username() {
        return ueServer;
    }

    public String password() {
        return pdServer;
    }

    public boolean realtime() {
        return reEnabled;
    }

    public boolean pushNotification() {
        return pnEnabled;
    }
}
