/*
 * Robolectric tests of camera adjustment during the configuration fetch. Each fetch starts
 * MyBuilder.reConnectAgain for SERIAL123. The test then drives DeviceHost until the portal run by
 * StandIns has recorded the expected adjustments and both cameras, ID11 and ID12, are saved in the
 * camera preferences. The first test expects the new cameras 11 and 12 to be adjusted as admin and
 * stored. The second expects no adjustment when nothing changed. It then expects only the camera
 * whose saved value was edited to be adjusted again, with its saved value restored.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.media.fms_tech.EagleEye.ConfigurationManagement.MyBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: camera adjustment (CamerasSetting) through the configuration fetch. */
@RunWith(RobolectricTestRunner.class)
public class CamerasSettingTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        host = new DeviceHost(storage.getRoot(), StandIns.PORTAL);
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences(MyBuilder.SAVED_CAMERA_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The portal's camera adjustments so far, as "query user". */
    private static List<String> adjustments() throws Exception {
        // Each entry becomes "query user", for example "camera=11 admin". When no user is
        // recorded, optString gives "", leaving "camera=11 ".
        List<String> list = new ArrayList<>();
        for (JSONObject entry : MainServiceRun.received("cameraAdjust", 0))
            list.add(entry.getString("query") + " " + entry.optString("user"));
        return list;
    }

    /** Fetches SERIAL123 and returns the adjustments it made, once the expected count arrived. */
    private List<String> fetchAndWait(int expected) throws Exception {
        // Counting first lets the method return only the adjustments this fetch adds.
        int before = adjustments().size();
        new MyBuilder().reConnectAgain(app, "SERIAL123");
        // Waits until enough adjustments arrived and both cameras are saved, or until the limit of
        // 15000 passes. A false result fails the test.
        assertTrue(host.runUntil(15000, () -> {
            try {
                return adjustments().size() >= before + expected
                        && saved().contains("ID11") && saved().contains("ID12");
            } catch (Exception e) {
                // The condition lambda cannot throw checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
        }));
        // Running a little longer lets any extra, unexpected adjustment arrive and break the
        // equality checks.
        host.runFor(300);
        List<String> all = adjustments();
        List<String> added = new ArrayList<>(all.subList(before, all.size()));
        // Sorted because the two cameras may be adjusted in either order.
        added.sort(null);
        return added;
    }

    @Test
    public void newCamerasAreAdjustedWithBasicAuthThenSaved() throws Exception {
        assertEquals(Arrays.asList("camera=11 admin", "camera=12 admin"), fetchAndWait(2));

        String cam11 = saved().getString("ID11", "");
        // The saved value starts with 1, the stream URL three times, user and password admin, and
        // then a JSON object, all separated by ";". It ends with the camera's adjust URL.
        assertTrue(cam11, cam11.startsWith("1;rtsp://127.0.0.1:8554/cam;rtsp://127.0.0.1:8554/cam;rtsp://127.0.0.1:8554/cam;admin;admin;{"));
        assertTrue(cam11, cam11.endsWith(";" + StandIns.PORTAL + "/camera/adjust?camera=11"));
        assertTrue(saved().getString("ID12", "").startsWith("2;"));
    }

    @Test
    public void onlyChangedSavedCamerasAreAdjustedAgain() throws Exception {
        fetchAndWait(2);
        String cam11 = saved().getString("ID11", "");

        // A second fetch with unchanged saved values adds no adjustment.
        assertEquals(Arrays.asList(), fetchAndWait(0));

        // Changing a URL in camera 11's saved value makes it differ from the portal's. The fetch
        // must adjust it again and restore the original value.
        saved().edit().putString("ID11", cam11.replaceFirst("rtsp://127.0.0.1:8554/cam", "rtsp://10.0.0.9/old")).commit();
        assertEquals(Arrays.asList("camera=11 admin"), fetchAndWait(1));
        assertEquals(cam11, saved().getString("ID11", ""));

        // a changed value under the same video setting keys
        String cam12 = saved().getString("ID12", "");
        // The same check for a value inside the JSON video settings: Fps 15 becomes 10.
        saved().edit().putString("ID12", cam12.replace("\"Fps\":15", "\"Fps\":10")).commit();
        assertTrue(saved().getString("ID12", "").contains("\"Fps\":10"));
        assertEquals(Arrays.asList("camera=12 admin"), fetchAndWait(1));
        assertEquals(cam12, saved().getString("ID12", ""));
    }
}
