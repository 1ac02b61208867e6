// Stand-in for the Play install referrer library's InstallReferrerStateListener: told how connecting went.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
