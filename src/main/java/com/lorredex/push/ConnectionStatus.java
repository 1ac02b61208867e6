package com.lorredex.push;

/**
 * State of the realtime connection, posted on the event bus when it changes.
 */
public enum ConnectionStatus {
    /**
     * The state before any connect attempt.
     */
    NOT_INITIALIZED,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
