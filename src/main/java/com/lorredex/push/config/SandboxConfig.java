/*
 * Fills the sandbox settings by reading string resources, looked up by name with the client's
 * context, into the inherited fields.
 */
package com.lorredex.push.config;

import com.lorredex.push.AdpPushClient;

final class SandboxConfig extends BaseConfig {

    @Override
    public final void init() {
        apiKey = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "S_S_AY"));
        appId = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "S_S_AD"));
        username = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "S_S_UE"));
        password = normalize(ResourceHelper.getResourceString(AdpPushClient.getContext(), "S_S_PD"));
        // Boolean.parseBoolean gives true only for "true" in any letter case, so an empty or
        // missing resource turns this flag off.
        realtimeEnabled = Boolean.parseBoolean(ResourceHelper.getResourceString(AdpPushClient.getContext(), "S_N_RE"));
        pushNotificationEnabled = Boolean.parseBoolean(ResourceHelper.getResourceString(AdpPushClient.getContext(), "S_N_PN"));
    }

    @Override
    public final String environment() {
        return "sandbox";
    }
}
