/*
 * Tests snapshot uploads: a snapshotRequest hub call and a polled request of Type 0 must each
 * yield exactly one jpg upload named after its id, while an unknown source or an id of -1 must
 * yield neither an upload nor a notice. Each test starts a synced run of the main service and
 * stops it afterwards.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 9: a snapshot of the camera uploaded on request (hub call or polled request of Type 0). */
@RunWith(RobolectricTestRunner.class)
public class SnapshotTest {
    private static final File STORAGE = new File("target/test-storage");
    private MainServiceRun app;

    @After
    public void stop() throws Exception {
        if (app != null)
            app.stop();
    }

    /** Waits for the one upload of the id and checks it is a jpg named <id>_0_1_<date>.jpg. */
    private void assertJpgArrives(int id) throws Exception {
        assertTrue(app.host.runUntil(40000, () -> !MainServiceRun.uploads(id).isEmpty()));
        List<File> uploads = MainServiceRun.uploads(id);
        assertEquals(1, uploads.size());
        // 14 digits after the fixed middle part, the date of the capture.
        assertTrue(uploads.get(0).getName(), uploads.get(0).getName().matches(id + "_0_1_\\d{14}\\.jpg"));
        byte[] jpg = Files.readAllBytes(uploads.get(0).toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpg[0] & 0xFF);
        assertEquals(0xD8, jpg[1] & 0xFF);
    }

    @Test
    public void snapshotRequestAndPolledRequestUploadAJpg() throws Exception {
        app = new MainServiceRun(STORAGE, "SERIAL123");
        app.startSynced();
        int id = MainServiceRun.newId();
        MainServiceRun.hub("snapshotRequest", "[" + id + ",1]");
        assertJpgArrives(id);

        int polled = MainServiceRun.newId();
        StandIns.portal("POST", "/admin/request", new JSONObject().put("Id", polled).put("Type", 0).put("Source", 1)
                .put("StartDate", "20260101000000").put("EndDate", "20260101000000").toString());
        // Moving the main looper on 61 seconds reaches the first poll round, one minute after
        // connecting.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertJpgArrives(polled);
        // Each capture uploads on a thread named SnapshotThread, which must end after its upload.
        assertTrue("each capture's upload thread ends", app.host.runUntil(5000,
                () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.isAlive() && t.getName().equals("SnapshotThread"))));
    }

    @Test
    public void unknownSourceOrNoIdSendsNothing() throws Exception {
        app = new MainServiceRun(STORAGE, "SERIAL123");
        app.startSynced();
        int unknownSource = MainServiceRun.newId();
        // Source 64 is not one the app knows.
        MainServiceRun.hub("snapshotRequest", "[" + unknownSource + ",64]");
        app.host.runFor(3000);
        MainServiceRun.hub("snapshotRequest", "[-1,1]");
        app.host.runFor(3000);
        int id = MainServiceRun.newId();
        // A valid request afterwards shows the app still answers, and gives time for any stray
        // upload from the earlier requests to arrive before the checks below.
        MainServiceRun.hub("snapshotRequest", "[" + id + ",1]");
        assertJpgArrives(id);

        assertTrue(MainServiceRun.uploads(unknownSource).isEmpty());
        assertTrue(MainServiceRun.uploads(-1).isEmpty());
        assertTrue(MainServiceRun.notices(unknownSource).isEmpty());
        assertTrue(MainServiceRun.notices(-1).isEmpty());
    }
}
