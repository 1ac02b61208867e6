package com.lorredex.push;

/**
 * Receives the install referrer read by InstallReferrerReader.
 */
public interface ReferrerCallback {
    void onInstallReferrerRead(String referrer, long referrerClickTimestampSeconds, long installBeginTimestampSeconds);
}
