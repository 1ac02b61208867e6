package com.lorredex.push.location;

interface DisconnectCallback {
    /**
     * Called once, after every result a ResultHandler waits for has arrived.
     */
    void onSuccess();
}
