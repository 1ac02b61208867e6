package com.lorredex.push;

import android.util.Log;

/**
 * Console log levels; each carries the android.util.Log priority that AdpLogger compares with.
 */
public enum LogLevel {
    /**
     * Declared in rising priority, so ordinal order matches androidLogLevel order.
     */
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
    ASSERT(Log.ASSERT);

    final int androidLogLevel;

    LogLevel(int androidLogLevel) {
        this.androidLogLevel = androidLogLevel;
    }
}
