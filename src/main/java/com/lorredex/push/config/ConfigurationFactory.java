/*
 * Maps an Environment value to a new sandbox or production config object; any other value yields
 * null, so callers must check.
 */
package com.lorredex.push.config;

public abstract class ConfigurationFactory {
    public static BaseConfig getConfiguration(Environment environment) {
        switch (environment) {
            case SANDBOX:
                return new SandboxConfig();
            case PRODUCTION:
                return new ProductionConfig();
            default:
                return null;
        }
    }
}
