package com.lorredex.push;

import android.app.Application;
import android.os.Build;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Name of the process this code runs in.
 */
final class ProcessUtils {

    static String getMyProcessName() {
        // Application.getProcessName exists only from API 28 (P).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        // Older devices: the command line of this process, up to its first NUL.
        try (FileInputStream in = new FileInputStream("/proc/self/cmdline")) {
            byte[] buf = new byte[256];
            // The file holds NUL-separated arguments, so "app:remote\0..." gives "app:remote".
            // Names over 256 bytes come back cut at 256.
            int n = in.read(buf);
            int end = 0;
            // An empty file makes read return -1, so the loop never runs and the result is "".
            while (end < n && buf[end] != 0) {
                end++;
            }
            return new String(buf, 0, end, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
