package com.lorredex.push.location;

public enum LocationEvent {
    CONNECTED
}
