package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import com.media.fms_tech.EagleEye.RecordingServices.ParentRecordingServicesManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * FMSMainService run as MainActivity starts it, on the configuration MyBuilder publishes for the
 * serial (camera source 1 of the stand-ins), and what the portal received since the run began.
 * Set other statics (e.g. BASEX_DURATION, ENABLE_VOICE_CALL) between the constructor and the start.
 */
final class MainServiceRun {
    private static final String CAMERA = "1;rtsp://127.0.0.1:8554/cam;rtsp://127.0.0.1:8554/cam;rtsp://127.0.0.1:8554/cam;"
            + "admin;admin;{\"CameraAdjustmentCommand\":\"http://127.0.0.1:18080/camera/adjust\"}";
    private static int lastId = (int) (DeviceHost.realMillis() / 1000 % 10_000_000) * 100;
    final DeviceHost host;
    private final int mark;

    MainServiceRun(File storage, String serial) throws Exception {
        StandIns.start();
        FMSAppConfiguration.SignalingURL = StandIns.PORTAL + "/";
        FMSAppConfiguration.EndPointUri = StandIns.PORTAL + "/Portal107/";
        FMSAppConfiguration.DEVICE_SERIAL = serial;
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
        FMSAppConfiguration.Cameras.put("ID11", new StringBuilder(CAMERA));
        // a fresh process: no date sync and no upload yet
        FMSMainService.isdateSync = false;
        FMSMainService.isUploading = false;
        mark = new JSONArray(StandIns.portal("GET", "/admin/received", null)).length();
        host = new DeviceHost(storage.getAbsoluteFile(), StandIns.PORTAL);
        // a disk with room, so that DeleteOldFilesService leaves the recordings alone
        ShadowStatFs.registerStats(host.storage, 1000000, 900000, 900000);
    }

    /** Starts FMSMainService as MainActivity does. */
    void start() {
        host.app.startService(new Intent(host.app, FMSMainService.class));
    }

    /** Starts it and waits until it has joined the hub. */
    void startJoined() throws Exception {
        start();
        assertTrue("joined", host.runUntil(20000, () -> calls("join").size() == 1));
    }

    /** Starts it and waits until it has joined the hub and the date is synced. */
    void startSynced() throws Exception {
        start();
        assertTrue("joined the hub with the date synced", host.runUntil(30000,
                () -> host.toasts.contains("Joined to signaling") && !calls("SyncDateTime").isEmpty()
                        && FMSStorageManager.getRootDirectoryName().equals(FMSStorageManager.getMainDirectory())));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        return (ServiceController<T>) host.services.get(type.getName());
    }

    /**
     * Waits for a running upload to end, destroys what the run created, the last first, and leaves
     * the date-sync statics as a fresh process has them.
     */
    void stop() throws Exception {
        host.runUntil(30000, () -> !FMSMainService.isUploading);
        List<ServiceController<? extends Service>> created = new ArrayList<>(host.services.values());
        host.services.clear();
        for (int i = created.size() - 1; i >= 0; i--)
            created.get(i).destroy();
        ParentRecordingServicesManager.TIME_DIFFERENCE = 0;
        FMSStorageManager.setRootDirectoryName(false);
    }

    /** What the portal received of the kind since this run began. */
    List<JSONObject> received(String kind) {
        return received(kind, mark);
    }

    /** What the portal received of the kind (hub, upload, notice, verifyUpload, requestPoll...) from the index on. */
    static List<JSONObject> received(String kind, int from) {
        List<JSONObject> list = new ArrayList<>();
        try {
            JSONArray all = new JSONArray(StandIns.portal("GET", "/admin/received", null));
            for (int i = from; i < all.length(); i++)
                if (all.getJSONObject(i).getString("kind").equals(kind))
                    list.add(all.getJSONObject(i));
        } catch (Exception e) {
            throw new IllegalStateException("the portal's received list", e);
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

    /** Pushes a hub call to the app, e.g. hub("snapshotRequest", "[7,1]"). */
    static void hub(String method, String args) throws Exception {
        StandIns.portal("POST", "/admin/hub/" + method, args);
    }

    /** A request id not used before in this run nor in earlier runs' uploads. */
    static int newId() {
        return ++lastId;
    }

    /** The notices (requests answered without a file) for the given id. */
    static List<JSONObject> notices(int id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject notice : received("notice", 0))
            if (notice.optString("id").equals(String.valueOf(id)))
                found.add(notice);
        return found;
    }

    /** Files the portal saved for the given id: <id>_<index>_<count>_<startDate>.<ext>. */
    static List<File> uploads(int id) {
        File[] files = StandIns.UPLOADS.listFiles((dir, name) -> name.startsWith(id + "_"));
        List<File> list = new ArrayList<>(Arrays.asList(files == null ? new File[0] : files));
        list.sort(null);
        return list;
    }
}
