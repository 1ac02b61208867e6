package com.lorredex.push;

/**
 * Events posted on the event bus about sending, connection failures and notifications.
 */
public enum PushEventType {
    /**
     * name() gives each constant exactly as spelled, mixed case included, so a rename changes that
     * string.
     */
    CONNECTION_ERROR,
    CONNECTION_REFUSED,
    SOCKET_TIMEOUT,
    PublishDelivered,
    PublishInBackground,
    NotConnectedToPushTrackEvent,
    NeedToSendWithFallbackRequest,
    FailEventFallbackReq,
    UpdatingInstallation,
    InstallationSuccessfullySent,
    FailInstallationReq,
    GotDeepLink,
    ShownNotification,
    ClickedNotification,
    DismissedNotification
}
