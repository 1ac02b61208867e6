package com.lorredex.push.location;

public enum LocationMode {
    TRACKING_STOPPED
}
