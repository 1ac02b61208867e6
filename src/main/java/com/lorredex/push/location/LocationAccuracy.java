package com.lorredex.push.location;

/**
 * The ordinal rises as accuracy falls.
 */
public enum LocationAccuracy {
    HIGH,
    MEDIUM,
    LOW,
    LOWEST
}
