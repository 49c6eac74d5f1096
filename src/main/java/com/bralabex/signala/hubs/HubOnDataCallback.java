package com.bralabex.signala.hubs;

import org.json.JSONArray;

public interface HubOnDataCallback {
    /** Called on the main thread with the arguments of the hub call (never null). */
    void OnReceived(JSONArray args);
}
