package com.lorredex.push.config;

import com.lorredex.push.AdpPushClient;

final class ProductionConfig extends BaseConfig {
    /**
     * Reads the production resource set, whose names all start with "P_".
     */
    @Override
    public final void init() {
        ayServer = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "P_S_AY"));
        adServer = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "P_S_AD"));
        ueServer = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "P_S_UE"));
        pdServer = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "P_S_PD"));
        // parseBoolean yields false for a missing, empty or non-"true" value, so these flags
        // default to off.
        reEnabled = Boolean.parseBoolean(ResourceHelper.getResourceString(AdpPushClient.getContext(), "P_N_RE"));
        pnEnabled = Boolean.parseBoolean(ResourceHelper.getResourceString(AdpPushClient.getContext(), "P_N_PN"));
    }

    @Override
    public final String environment() {
        return "production";
    }
}
