package com.lorredex.push.config;

/**
 * The app's settings for one environment. Each subclass fills the fields in init(), which the
 * constructor runs, so a configuration is ready as soon as it is created.
 */
public abstract class BaseConfig {
    String appId;
    String apiKey;
    String username;
    String password;
    boolean realtimeEnabled;
    boolean pushNotificationEnabled;

    BaseConfig() {
        // init runs before subclass field initializers, so a subclass field declared with an
        // initializer is reset after init. Such fields should be set in init only.
        init();
    }

    public abstract void init();

    public abstract String environment();

    // Trims a resource value; a missing or blank value becomes null.
    static String normalize(String value) {
        // "  abc " gives "abc"; "" and "   " give null.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    public String appId() {
        return appId;
    }

    public String apiKey() {
        return apiKey;
    }

    public String username() {
        return username;
    }

    public String password() {
        return password;
    }

    public boolean realtime() {
        return realtimeEnabled;
    }

    public boolean pushNotification() {
        return pushNotificationEnabled;
    }
}
