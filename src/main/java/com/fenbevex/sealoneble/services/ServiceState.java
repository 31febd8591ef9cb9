/*
 * Names the states a service can report, ending in firmware updating or error.
 */
package com.fenbevex.sealoneble.services;

public enum ServiceState {
    INACTIVE,
    GATEWAY_CONNECTING,
    GATEWAY_CONNECTED,
    FIRMWARE_UPDATING,
    ERROR
}
