/*
 * Holds one hub's name and the handlers for calls the server makes on it. Invoke passes outgoing
 * calls to the owning HubConnection. dispatch, reached from HubConnection's message routing,
 * matches each incoming call to a handler by method name and runs it on the main thread through
 * the connection's post.
 */
package com.bralabex.signala.hubs;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import android.util.Log;

class HubProxy implements IHubProxy {
    private static final String TAG = "HubProxy";

    private final HubConnection mConnection;
    private final String mHubName;
    // Keyed by the lowercased method name; On may be called while messages arrive.
    private final Map<String, HubOnDataCallback> mHandlers = new ConcurrentHashMap<String, HubOnDataCallback>();

    HubProxy(HubConnection connection, String hubName) {
        mConnection = connection;
        mHubName = hubName;
    }

    @Override
    public void On(String eventName, HubOnDataCallback callback) {
        mHandlers.put(eventName.toLowerCase(Locale.US), callback);
    }

    @Override
    public void Invoke(String method, List<String> args, HubInvokeCallback callback) {
        mConnection.invoke(mHubName, method, args, callback);
    }

    /** Hands an incoming hub call to its handler on the main thread. */
    void dispatch(HubInvocationMessage message) {
        // The method name from the message is looked up as it stands against the lowercased keys
        // that On stores.
        final HubOnDataCallback handler = mHandlers.get(message.getMethod());
        if (handler == null) {
            Log.w(TAG, "No handler for " + mHubName + "." + message.getMethod());
            return;
        }
        // A missing argument list becomes an empty array, so handlers never receive null.
        final JSONArray args = message.getArgs() != null ? message.getArgs() : new JSONArray();
        mConnection.post(new Runnable() {
            @Override
            public void run() {
                handler.OnReceived(args);
            }
        });
    }
}
