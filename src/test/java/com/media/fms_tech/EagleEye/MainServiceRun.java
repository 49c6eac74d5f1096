package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shared by the signaling, live stream and polling tests: FMSMainService started as MainActivity
 * starts it, with the configuration MyBuilder publishes for SERIAL123 (camera source 1), and what
 * the portal recorded since this run began.
 */
final class MainServiceRun {
    final DeviceHost host;
    private final int mark;

    MainServiceRun(String name) throws Exception {
        StandIns.start();
        FMSAppConfiguration.SignalingURL = StandIns.PORTAL + "/";
        FMSAppConfiguration.EndPointUri = StandIns.PORTAL + "/Portal107/";
        FMSAppConfiguration.DEVICE_SERIAL = "SERIAL123";
        FMSAppConfiguration.TRACK_DEVICE_ID = "10360";
        FMSAppConfiguration.WOWZA_ENGIN_URL = "127.0.0.1:1935";
        FMSAppConfiguration.WOWZA_APPLICATION_NAME = "Portal107";
        FMSAppConfiguration.STREAMING_SERVER_USER = "user";
        FMSAppConfiguration.STREAMING_SERVER_PASSWORD = "pass";
        FMSAppConfiguration.BASEX_DURATION = 30;
        FMSAppConfiguration.MAX_STORAGE_PERCENTAGE = 70;
        FMSAppConfiguration.RECORDING_MEMORY_TYPE = 2;
        FMSAppConfiguration.ENABLE_VOICE_CALL = false;
        FMSAppConfiguration.Cameras = new HashMap<>();
        FMSAppConfiguration.Cameras.put("ID11", new StringBuilder("1;rtsp://127.0.0.1:8554/cam;rtsp://127.0.0.1:8554/cam;"
                + "rtsp://127.0.0.1:8554/cam;admin;admin;{\"CameraAdjustmentCommand\":\"http://127.0.0.1:18080/camera/adjust\"}"));
        // a fresh process: no date sync and no upload yet
        FMSMainService.isdateSync = false;
        FMSMainService.isUploading = false;
        mark = new JSONArray(StandIns.portal("GET", "/admin/received", null)).length();
        host = new DeviceHost(new File("target/device/" + name).getAbsoluteFile(), StandIns.PORTAL);
    }

    /** Starts FMSMainService and waits until it has joined the hub. */
    void start() throws Exception {
        host.app.startService(new Intent(host.app, FMSMainService.class));
        assertTrue("joined", host.runUntil(20000, () -> calls("join").size() == 1));
    }

    /** What the portal recorded since this run began. */
    List<JSONObject> received(String kind) {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(StandIns.portal("GET", "/admin/received", null));
            for (int i = mark; i < all.length(); i++)
                if (all.getJSONObject(i).getString("kind").equals(kind))
                    list.add(all.getJSONObject(i));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /** The arguments of this run's calls of the hub method, as the portal received them. */
    List<String> calls(String method) {
        List<String> args = new ArrayList<>();
        for (JSONObject call : received("hub"))
            if (call.optString("method").equals(method))
                args.add(call.optJSONArray("args").toString());
        return args;
    }

    ServiceController<? extends Service> service(Class<? extends Service> type) {
        return host.services.get(type.getName());
    }

    /** Destroys what the run created, the last first. */
    void stop() {
        List<ServiceController<? extends Service>> created = new ArrayList<>(host.services.values());
        host.services.clear();
        for (int i = created.size() - 1; i >= 0; i--)
            created.get(i).destroy();
    }
}
