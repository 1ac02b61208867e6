package com.lorredex.push.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The example app's launcher activity. Opening it brings the app to the foreground, which is when
 * the push library registers the installation and starts its realtime connection.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        // labelRes is a resource id, so the app label is shown; the activity only needs to reach
        // the foreground.
        text.setText(getApplicationInfo().labelRes);
        setContentView(text);
    }
}
