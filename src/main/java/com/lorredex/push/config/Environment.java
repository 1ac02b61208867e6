package com.lorredex.push.config;

/**
 * environment() returns a String, not one of these constants.
 */
public enum Environment {
    SANDBOX,
    PRODUCTION
}
