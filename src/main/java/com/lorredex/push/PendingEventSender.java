/*
 * Holds client event data in EventStorage until the server confirms it, and chooses a send path as
 * connection, app-state and event messages arrive from the default EventBus. While connected, it
 * publishes the stored data over the push connection under a new pending id. Otherwise it posts
 * the data through AdpPushClient.sendEventData and feeds the result back into its own onEvent.
 * Data is marked dirty when it is taken for sending, removed once delivery is confirmed, and has
 * its dirty flags reset after a failure so a later attempt sends it again.
 */
package com.lorredex.push;

import eventbus.EventBus;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PendingEventSender {

    /**
     * Set by LAUNCH, and cleared by BACKGROUND or by a FOREGROUND that arrives while foreground is
     * already true.
     */
    private boolean launched;

    private boolean connected;

    private boolean connecting;

    /**
     * Set by both FOREGROUND and BACKGROUND and never cleared here, so it only records that the
     * app has moved past its first launch.
     */
    private boolean foreground;

    private boolean background;

    /**
     * Set by SOCKET_TIMEOUT, CONNECTION_REFUSED and CONNECTION_ERROR, and cleared only by
     * CONNECTED.
     */
    private boolean connectionFailed;

    /**
     * True while stored data is expected to travel with an installation request, which keeps the
     * next CONNECTED from publishing it a second time.
     */
    private boolean sendingWithInstallation;

    private String logTag;

    private EventBus eventBus;

    private static PendingEventSender instance;

    PendingEventSender() {
        launched = false;
        connected = false;
        connecting = false;
        foreground = false;
        background = false;
        connectionFailed = false;
        sendingWithInstallation = false;
        logTag = PushEventType.class.getName();
        eventBus = EventBus.getDefault();
    }

    /**
     * The first call creates the instance and registers it on the bus, so its onEvent handlers
     * start receiving events; later calls return that same object.
     */
    public static PendingEventSender getInstance() {
        if (instance == null) {
            instance = new PendingEventSender();
            instance.eventBus.register(instance);
        }
        return instance;
    }

    public final void onEvent(ConnectionStatus e) {
        // Both flags are cleared first, so any status other than CONNECTED or CONNECTING leaves
        // the sender neither connected nor connecting.
        connected = false;
        connecting = false;
        if (e == ConnectionStatus.CONNECTED) {
            connected = true;
            connectionFailed = false;
            AdpLogger.d(logTag, "-- Connected to server. Check storage to publish dirty event data.");
            // Stored data is published on connect unless an installation request is carrying it.
            // The flag is then cleared either way, so only one connect is skipped.
            if (!sendingWithInstallation && EventStorage.hasData()) {
                sendEventDataWithPublishFallback();
            }
            sendingWithInstallation = false;
        } else if (e == ConnectionStatus.CONNECTING) {
            connecting = true;
        }
    }

    public final void onEvent(AppState e) {
        if (e == AppState.LAUNCH) {

            launched = true;
            background = false;
        } else if (e == AppState.FOREGROUND) {

            // Example: on a fresh instance, LAUNCH followed by FOREGROUND sends nothing, because
            // foreground is still false. After BACKGROUND, LAUNCH and FOREGROUND, both flags are
            // true, so launched is cleared and stored data is published unless the connection has
            // failed.
            if (launched && foreground) {
                launched = false;
                if (!connectionFailed) {
                    sendEventDataWithPublishFallback();
                }
            }
            background = false;
            foreground = true;
        } else if (e == AppState.BACKGROUND) {

            launched = false;
            background = true;
            foreground = true;
        } else if (e == AppState.INITIALIZED) {

            AdpLogger.d(logTag, "-- Initialize sdk, Clear dirty event data status from storage");
            // Resets the dirty flags so entries marked by an earlier send attempt can be sent
            // again.
            if (EventStorage.hasData()) {
                EventStorage.resetDirtyFlags();
            }
        } else if (e == AppState.REGISTERING) {

            if (EventStorage.hasData()) {
                AdpLogger.d(logTag, "-- We have events data. Start registering to server. Change sendingWithInstallation to TRUE.");
                sendingWithInstallation = true;
            }
        } else if (e == AppState.REGISTERED) {

            if (EventStorage.hasData()) {
                AdpLogger.d(logTag, "Device registered and clean dirty data from storage");
                // REGISTERED treats the registration as having delivered the marked data, so that
                // data is removed.
                sendingWithInstallation = false;
                EventStorage.removeDirtyData();
            }
        }
    }

    public final void onEvent(CommunicateEvent e) {
        AdpLogger.d(logTag, "-- Has communicateEvent status = " + e.status);
        if (e.data != null) {

            String eventId = e.data.optString("id");
            if (e.status == PushEventType.PublishDelivered) {
                // An acknowledged publish removes its id from the pending set. Dirty data is
                // removed only when that id was pending, and the acknowledgement itself is not
                // stored.
                if (eventId != null && EventStorage.removePending(eventId)) {
                    EventStorage.removeDirtyData();
                }
                return;
            } else if (e.status == PushEventType.NotConnectedToPushTrackEvent) {
                try {
                    // The tracked event's id is read from its nested data object. If that lookup
                    // throws, the outer id is kept and recorded as pending.
                    eventId = e.data.getJSONObject("data").optString("id");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                if (eventId != null)
                    EventStorage.addPending(eventId);
            }
            // Every status other than PublishDelivered that carries data is stored before the send
            // path is chosen.
            EventStorage.store(e.data);
        }
        // Shown and dismissed notifications, like background publishes, always use the fallback
        // request whatever the connection state.
        if (e.status == PushEventType.DismissedNotification || e.status == PushEventType.ShownNotification) {

            sendEventDataWithFallbackRequest();
            return;
        } else if (e.status == PushEventType.ClickedNotification) {

            AdpLogger.d(logTag, "-- User tapped on notification when, background = " + background +
                    " , launched = " + launched +
                    " , foreground = " + foreground);
        } else if (e.status == PushEventType.GotDeepLink) {

            AdpLogger.d(logTag, "-- Get deep-link data...");
            // If deep-link data arrives before any FOREGROUND or BACKGROUND event, it stays in
            // storage to be sent later by an installation or a publish.
            if (!background && !foreground) {
                AdpLogger.d(logTag, "-- Ignore send deep-link data now, wait for launching the app and send by installation or publish request");
                return;
            }
        } else if (e.status == PushEventType.PublishInBackground) {

            AdpLogger.d(logTag, "~~~~~~~~~> Sending publish in background data with event data if has eventData in storage");
            sendEventDataWithFallbackRequest();
            return;
        }
        // Any status that reaches this point is published if connected, held back while a
        // connection attempt is running and has not failed, and otherwise sent by the fallback
        // request.
        if (connected) {

            sendEventDataWithPublishFallback();
        } else if (connecting && !connectionFailed) {

            AdpLogger.d(logTag, "-- Ignore for sending data to server because of is in connecting mode.");
        } else {

            sendEventDataWithFallbackRequest();
        }
    }

    public final void onEvent(PushEventType e) {
        // A failed installation or a failed fallback request resets the dirty flags, so the same
        // data is picked up on the next attempt.
        if (e == PushEventType.FailInstallationReq) {
            AdpLogger.d(logTag, "-- Couldn't append event data to installation:(");
            if (EventStorage.hasData()) {
                EventStorage.resetDirtyFlags();
            }
            return;
        } else if (e == PushEventType.FailEventFallbackReq) {
            AdpLogger.d(logTag, "-- Couldn't sent event data with fallback request. :(");
            if (EventStorage.hasData()) {
                EventStorage.resetDirtyFlags();
            }
            return;
        } else if (e == PushEventType.InstallationSuccessfullySent) {
            // Fires from the fallback callback on success, and then the data it sent is removed.
            if (EventStorage.hasData()) {
                EventStorage.removeDirtyData();
            }
            return;
        } else if (e == PushEventType.NeedToSendWithFallbackRequest) {
            AdpLogger.d(logTag, "-- Need to send event data with fallback request.");
        } else if (e == PushEventType.UpdatingInstallation) {
            if (EventStorage.hasData()) {
                AdpLogger.d(logTag, "-- We have events data and updating installation. Change sendingWithInstallation to TRUE.");
                sendingWithInstallation = true;
            }
            return;
        } else if (e == PushEventType.SOCKET_TIMEOUT) {
            // The logged value of connectionFailed is the one before this event sets it.
            AdpLogger.d(logTag, "-- Connection timeout = " + connectionFailed + ", Check storage to send data if needed.");
            connectionFailed = true;
            connected = false;
            if (EventStorage.hasData()) {
                sendEventDataWithFallbackRequest();
            }
            return;
        } else if (e == PushEventType.CONNECTION_REFUSED || e == PushEventType.CONNECTION_ERROR) {
            AdpLogger.d(logTag, "------------ Connection has error. try to use events request.");
            connectionFailed = true;
            connected = false;
            if (EventStorage.hasData()) {
                sendEventDataWithFallbackRequest();
            }
            return;
        }
        // Any other type, including NeedToSendWithFallbackRequest, falls through to a fallback
        // send when data is stored.
        if (EventStorage.hasData()) {
            sendEventDataWithFallbackRequest();
        }
    }

    private void sendEventDataWithPublishFallback() {
        AdpLogger.d(logTag, "-- sendEventDataWithPublishFallback: hasData = " + EventStorage.hasData());
        if (EventStorage.hasData()) {
            AdpLogger.d(logTag, "-- Sending Event Data With Publish Fallback:");
            JSONArray eventData = getReadyToSendEventData();
            // A new id is recorded as pending and passed to publishClientEvents. A later
            // PublishDelivered carrying a pending id removes the dirty data.
            String eventId = UUID.randomUUID().toString();
            EventStorage.addPending(eventId);
            AdpPushClient.get().publishClientEvents(eventId, eventData);
        }
    }

    private void sendEventDataWithFallbackRequest() {
        boolean hasData = EventStorage.hasData();
        AdpLogger.d(logTag, "-- sendEventDataWithFallbackReq: isHasData = " + hasData);
        // Without an installation id nothing is sent or marked, so stored data stays as it was.
        if (AdpPushClient.get().getInstallationId() == null) {
            AdpLogger.d(logTag, "Not initialized yet to send fallback event...");
            return;
        }
        if (hasData) {

            JSONArray eventData;
            if ((eventData = getReadyToSendEventData()) == null) {
                AdpLogger.d(logTag, "-- For unknown reason eventData is null but try to send eventData with fallback!!!!! :-|");
                // If marking returns nothing to send, the dirty data is removed and no request is
                // made.
                EventStorage.removeDirtyData();
                return;
            } else {

                // The outcome returns to this object's own onEvent: success removes the dirty
                // data, and failure resets the dirty flags.
                AdpPushClient.get().sendEventData(eventData, new Callback() {
                    @Override
                    public final void onSuccess(Object value) {
                        onEvent(PushEventType.InstallationSuccessfullySent);
                    }

                    @Override
                    public final void onFailure(Throwable cause) {
                        onEvent(PushEventType.FailEventFallbackReq);
                    }
                });
            }
        }
    }

    /**
     * Returns null if storage is empty or markAllDirty gives null or an empty array. Otherwise it
     * returns the marked array, so calling it has the side effect of marking the data dirty.
     */
    public final JSONArray getReadyToSendEventData() {
        if (EventStorage.hasData()) {
            JSONArray eventData;
            if ((eventData = EventStorage.markAllDirty()) == null || eventData.length() == 0) {
                return null;
            }
            return eventData;
        } else {
            return null;
        }
    }

    /**
     * Returns true only when the message parses as JSON and its id was pending and has now been
     * removed. It returns false for an unknown id or unparseable text.
     */
    public final boolean ignoreRetryPublishEvent(String messageString) {
        try {
            if (EventStorage.removePending(new JSONObject(messageString).optString("id")))
                return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
