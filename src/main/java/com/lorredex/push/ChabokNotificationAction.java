package com.lorredex.push;

/**
 * What the user did with a notification: opened it, dismissed it, or tapped one of its action
 * buttons (with that action's id and url).
 */
public class ChabokNotificationAction {

    public enum ActionType {
        Opened,
        Dismissed,
        ActionTaken
    }

    /**
     * Dismissed has neither id nor url, Opened only the click url, ActionTaken the button's id and
     * url.
     */
    public final ActionType type;
    public final String actionID;
    public final String actionUrl;

    public ChabokNotificationAction(ActionType type, String actionID, String actionUrl) {
        this.type = type;
        this.actionID = actionID;
        this.actionUrl = actionUrl;
    }
}
