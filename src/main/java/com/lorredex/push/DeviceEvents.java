package com.lorredex.push;

/**
 * Changes of the device posted on the event bus.
 */
public enum DeviceEvents {
    /**
     * A change of the device id.
     */
    DeviceIdChange
}
