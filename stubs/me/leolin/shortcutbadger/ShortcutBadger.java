// Stand-in for ShortcutBadger: the host's launcher shows no badges, so no count can be applied.
package me.leolin.shortcutbadger;

import android.content.Context;

public final class ShortcutBadger {

    public static boolean isBadgeCounterSupported(Context context) {
        return false;
    }

    /**
     * Always false, unlike the library on a launcher that shows badges.
     */
    public static boolean applyCount(Context context, int badgeCount) {
        return false;
    }
}
