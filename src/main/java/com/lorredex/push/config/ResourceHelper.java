package com.lorredex.push.config;

import android.content.Context;
import android.content.res.Resources;

final class ResourceHelper {
    private ResourceHelper() {
    }

    // Looks up a string resource of the app by its resource name.
    static String getResourceString(Context context, String resourceName) {
        if (resourceName.isEmpty())
            return "";

        // Trimming comes after the empty check, so a blank name reaches the lookup as "".
        resourceName = resourceName.trim();

        // matches() tests the whole name, so only a single-digit name is rejected.
        boolean isValid = resourceName != null && !resourceName.matches("^[0-9]");
        if (!isValid)
            return "";

        Resources resources = context.getResources();
        String           packageName = resources != null ? context.getPackageName() : null;
        int resId = resources != null && packageName != null ?
                resources.getIdentifier(resourceName, "string", packageName) : 0;
        // An unknown name leaves resId at 0: the app does not define it, so the value is empty.
        return resId != 0 ? context.getResources().getString(resId) : "";
    }
}
