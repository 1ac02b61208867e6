package com.lorredex.push;

/**
 * Commands to the push service posted on the event bus; PushConnectionManager only logs them.
 */
public enum ServiceCommand {
}
