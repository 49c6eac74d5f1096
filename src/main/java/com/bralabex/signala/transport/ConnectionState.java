/*
 * The states a connection moves between, reported through StateBase to OnStateChanged.
 */
package com.bralabex.signala.transport;

public enum ConnectionState {
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
