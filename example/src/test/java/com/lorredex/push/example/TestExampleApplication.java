package com.lorredex.push.example;

import android.provider.Settings;

/**
 * The example app as Robolectric starts it for each test: the host first gives the device its
 * ANDROID_ID (eight hex digits) and a fresh process state, then the app's own onCreate runs.
 */
public class TestExampleApplication extends ExampleApplication {

    @Override
    public void onCreate() {
        Host.newProcess();
        // A new random ANDROID_ID per test makes each run a new device; %08x always gives eight
        // digits, e.g. 255 gives 000000ff.
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, String.format("%08x", new java.util.Random().nextInt()));
        super.onCreate();
    }
}
