package com.lorredex.push;

/**
 * Posted on the event bus when the badge number changes.
 */
public class BadgeUpdate {
    private final int badge;

    /**
     * The badge number after the change.
     */
    public BadgeUpdate(int badge) {
        this.badge = badge;
    }

    public int getBadge() {
        return badge;
    }
}
