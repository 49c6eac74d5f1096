package com.bralabex.signala.hubs;

import java.util.List;

public interface IHubProxy {
    /** Registers the handler of a hub call from the server; the name is matched case-insensitively. */
    void On(String eventName, HubOnDataCallback callback);

    /** Calls a hub method on the server; may be called from any thread. */
    void Invoke(String method, List<String> args, HubInvokeCallback callback);
}
