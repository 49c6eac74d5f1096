/*
 * Parses a hub invocation JSON object into a lowercased hub name, a lowercased method name and an
 * argument array, which the getters return unchanged.
 */
package com.bralabex.signala.hubs;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class HubInvocationMessage {
    private String mHubName;
    private String mMethod;
    private JSONArray mArgs;
    
    public HubInvocationMessage(JSONObject json) {
        mHubName = json.optString("H");
        mHubName = mHubName.toLowerCase(Locale.US);
        mMethod = json.optString("M");
        mMethod= mMethod.toLowerCase(Locale.US);
        // This is null when "A" is missing or not an array, so getArgs callers must handle null.
        mArgs = json.optJSONArray("A");
    }
    
    public String getHubName() {
        return mHubName;
    }

    public JSONArray getArgs() {
        return mArgs;
    }

    public String getMethod() {
        return mMethod;
    }
}
