package com.lorredex.push.example;

import android.app.Application;

import com.lorredex.push.AdpPushClient;
import com.lorredex.push.config.Environment;

/**
 * The example app's Application: hands its context to the push library and configures it for the
 * sandbox environment, whose settings are the app's S_* string resources.
 */
public class ExampleApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The context is handed over before configureEnvironment, whose sandbox settings are the
        // app's string resources.
        AdpPushClient.setApplicationContext(this);
        AdpPushClient.configureEnvironment(Environment.SANDBOX);
    }
}
