package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The app as MainActivity leaves it after a good configuration: MyBuilder's published values for
 * SERIAL123 and FMSMainService started through the DeviceHost. Shared by the tests of jobs 8, 9, 10
 * and 15, which drive it through the portal stand-in.
 */
final class RunningService {
    static final File STORAGE = new File("target/test-storage").getAbsoluteFile();
    private static int lastId = (int) (DeviceHost.realMillis() / 1000 % 10_000_000) * 100;
    final DeviceHost host;

    private RunningService(DeviceHost host) {
        this.host = host;
    }

    /** Starts FMSMainService and waits until it has joined the hub and the date is synced. */
    static RunningService start(boolean voiceCall) throws Exception {
        StandIns.start();
        FMSAppConfiguration.SignalingURL = StandIns.PORTAL + "/";
        FMSAppConfiguration.EndPointUri = StandIns.PORTAL + "/Portal107/";
        FMSAppConfiguration.DEVICE_SERIAL = voiceCall ? "CALL123" : "SERIAL123";
        FMSAppConfiguration.RECORDING_MEMORY_TYPE = 2;
        FMSAppConfiguration.BASEX_DURATION = 30;
        FMSAppConfiguration.MAX_STORAGE_PERCENTAGE = 70;
        FMSAppConfiguration.ENABLE_VOICE_CALL = voiceCall;
        String cam = "rtsp://127.0.0.1:8554/cam";
        FMSAppConfiguration.Cameras = new HashMap<>();
        FMSAppConfiguration.Cameras.put("ID11", new StringBuilder("1;" + cam + ";" + cam + ";" + cam
                + ";admin;admin;{\"CameraAdjustmentCommand\":\"" + StandIns.PORTAL + "/camera/adjust\"}"));
        DeviceHost host = new DeviceHost(STORAGE, StandIns.PORTAL);
        host.app.startService(new Intent(host.app, FMSMainService.class));
        RunningService app = new RunningService(host);
        assertTrue("joined the hub with the date synced", host.runUntil(30000,
                () -> host.toasts.contains("Joined to signaling") && !app.calls("SyncDateTime").isEmpty()
                        && FMSStorageManager.getRootDirectoryName().equals(FMSStorageManager.getMainDirectory())));
        return app;
    }

    FMSMainService service() {
        return (FMSMainService) host.services.get(FMSMainService.class.getName()).get();
    }

    /** Waits for a running upload to end, then destroys the services. */
    void stop() throws Exception {
        host.runUntil(30000, () -> !FMSMainService.isUploading);
        List<String> names = new ArrayList<>(host.services.keySet());
        for (int i = names.size() - 1; i >= 0; i--)
            host.services.remove(names.get(i)).destroy();
    }

    /** A request id not used before in this run nor in earlier runs' uploads. */
    static int newId() {
        return ++lastId;
    }

    /** Pushes a hub call to the app, e.g. hub("snapshotRequest", "[7,1]"). */
    static void hub(String method, String args) throws Exception {
        StandIns.portal("POST", "/admin/hub/" + method, args);
    }

    /** What the portal received of the given kind (hub, upload, notice, verifyUpload, requestPoll...). */
    static List<JSONObject> received(String kind) {
        try {
            JSONArray all = new JSONArray(StandIns.portal("GET", "/admin/received", null));
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getString("kind").equals(kind))
                    found.add(all.getJSONObject(i));
            return found;
        } catch (Exception e) {
            throw new IllegalStateException("the portal's received list", e);
        }
    }

    /** The hub calls of the given method that this service's connection made: their arguments. */
    List<JSONArray> calls(String method) {
        List<JSONArray> calls = new ArrayList<>();
        for (JSONObject call : received("hub"))
            if (call.optString("method").equals(method) && call.optString("connectionId").equals(service().con.getConnectionId()))
                calls.add(call.optJSONArray("args"));
        return calls;
    }

    /** The notices (requests answered without a file) for the given id. */
    static List<JSONObject> notices(int id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject notice : received("notice"))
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
