package com.bralabex.signala.transport;

/**
 * One state of a connection, as reported to HubConnection.OnStateChanged.
 */
public class StateBase {
    private final ConnectionState mState;

    public StateBase(ConnectionState state) {
        mState = state;
    }

    public ConnectionState getState() {
        return mState;
    }

    @Override
    public String toString() {
        return mState.toString();
    }
}
