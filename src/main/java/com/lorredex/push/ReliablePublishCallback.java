/*
 * Logs the result of a reliable publish, at info level on success and error level on failure. The
 * manager it stores is not used by either method here.
 */
package com.lorredex.push;

final class ReliablePublishCallback implements Callback<Boolean> {

    final PushConnectionManager connectionManager;
    
    ReliablePublishCallback(PushConnectionManager pushConnectionManager) {
        connectionManager = pushConnectionManager;
    }

    public final void onSuccess(Boolean flag) {
        AdpLogger.i(PushConnectionManager.TAG, "publishReliably success " + flag);
    }

    public final void onFailure(Throwable throwable) {
        AdpLogger.e(PushConnectionManager.TAG, "publishReliably failed " + throwable.getMessage());
    }
}
