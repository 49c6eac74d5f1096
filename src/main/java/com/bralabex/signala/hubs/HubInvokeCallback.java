package com.bralabex.signala.hubs;

public interface HubInvokeCallback {
    /**
     * Called on the main thread. result is the returned string itself, the JSON text of any other
     * returned value, or "" when the method returned nothing.
     */
    void OnResult(boolean succeeded, String result);

    /** Called on the main thread when the server reports an error or the request fails. */
    void OnError(Exception ex);
}
