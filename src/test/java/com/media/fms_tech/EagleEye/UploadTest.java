/*
 * Tests that a recording upload request is handled end to end: each test writes small recordings
 * into the main storage tree under hour folders, sends a request through the hub or the portal,
 * then waits on the app's host until uploads, notices or calls appear. Results are read back
 * through MainServiceRun's recorded uploads, notices and received calls, keyed by the request id
 * from newId. Most waits also need FMSMainService.isUploading to be false, so assertions only run
 * once the upload job has ended.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 8: the recordings of a range uploaded on request (hub call or polled request of Type 1). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final File STORAGE = new File("target/test-storage");
    private MainServiceRun app;

    @After
    public void stop() throws Exception {
        // Restored because the third test sets this static field to 0, and it would otherwise
        // carry into whichever test runs next.
        FMSAppConfiguration.BASEX_DURATION = 30;
        if (app != null)
            app.stop();
    }

    /** The main tree's folder of source 1 for 2026-03-05 at the given hour, emptied. */
    private static File hour(int hour) throws IOException {
        File dir = new File(FMSAppConfiguration.RECORDING_MEMORY_PATH,
                FMSStorageManager.getMainDirectory() + "/1/2026/3/5/" + hour);
        // Emptied first because STORAGE is shared by every test, so files left by an earlier test
        // would fall inside later ranges.
        FileUtils.deleteDirectory(dir);
        dir.mkdirs();
        return dir;
    }

    /** A small recording named <min>_<sec>.mp4 (its ftyp box marks it as mp4); returns its bytes. */
    private static byte[] record(File hour, String minSec) throws IOException {
        // ISO-8859-1 keeps each char as exactly one byte, and the hour and name in the text make
        // every file's bytes differ, so assertArrayEquals can tell which file arrived as which
        // packet.
        byte[] bytes = ("\0\0\0\u0010ftypisom " + hour.getName() + ":" + minSec).getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(hour, minSec + ".mp4").toPath(), bytes);
        return bytes;
    }

    private static JSONObject request(int id, String start, String end) throws Exception {
        return new JSONObject().put("Id", id).put("StartDate", start).put("EndDate", end).put("Source", 1);
    }

    private static void hubRequest(int id, String start, String end) throws Exception {
        // The hub argument is an array holding the request's JSON as a string, not as a nested
        // object.
        MainServiceRun.hub("cameraRecordingRequest", new JSONArray().put(request(id, start, end).toString()).toString());
    }

    private static List<String> names(int id) {
        List<String> names = new ArrayList<>();
        for (File file : MainServiceRun.uploads(id))
            names.add(file.getName());
        return names;
    }

    /** VerifyUpload calls for the id: their answers. */
    private static List<String> verified(int id, String startDates) {
        List<String> answers = new ArrayList<>();
        // Only calls whose startDates is exactly the id followed by the given dates match, so the
        // set and order of dates both have to agree.
        for (JSONObject call : MainServiceRun.received("verifyUpload", 0))
            if (call.optString("startDates").equals(id + "," + startDates))
                answers.add(call.optJSONArray("answered").toString());
        return answers;
    }

    @Test
    public void filesOfTheRangeArriveOnceEach() throws Exception {
        app = new MainServiceRun(STORAGE, "SERIAL123");
        app.startSynced();
        File eight = hour(8);
        byte[][] files = {record(eight, "10_0"), record(eight, "10_30"), record(eight, "11_0")};
        int id = MainServiceRun.newId();

        hubRequest(id, "20260305081005", "20260305081100");
        // Waiting for isUploading to be false as well as three files makes sure the job has
        // finished and no further packet or call is still on its way.
        assertTrue("three packets", app.host.runUntil(20000, () -> MainServiceRun.uploads(id).size() >= 3 && !FMSMainService.isUploading));
        // These are the recordings' own start times, not the request's: the first packet is dated
        // 08:10:00 although the range starts at 08:10:05.
        String[] dates = {"20260305081000", "20260305081030", "20260305081100"};
        List<File> uploads = MainServiceRun.uploads(id);
        for (int i = 0; i < 3; i++) {
            // Upload names follow id_index_total_start, e.g. id_0_3_ with the first recording's
            // start time for packet 0 of 3.
            assertEquals(id + "_" + i + "_3_" + dates[i] + ".mp4", uploads.get(i).getName());
            assertArrayEquals(files[i], Files.readAllBytes(uploads.get(i).toPath()));
        }
        // A single VerifyUpload for the three dates, answered [0,0,0].
        assertEquals(List.of("[0,0,0]"), verified(id, String.join(",", dates)));

        // the same range again, as a polled request, once the portal holds every packet
        StandIns.portal("POST", "/admin/request", request(id, "20260305081005", "20260305081100").put("Type", 1).toString());
        // Advances the main looper's clock by 61 seconds so that tasks delayed within that span
        // run and the posted request is picked up.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertTrue(app.host.runUntil(20000, () -> !MainServiceRun.notices(id).isEmpty() && !FMSMainService.isUploading));
        // The repeated range ends with a notice whose packetCount is -2, and the upload count
        // stays at 3, so nothing is sent again.
        assertEquals("-2", MainServiceRun.notices(id).get(0).getString("packetCount"));
        assertEquals(3, MainServiceRun.uploads(id).size());
        assertEquals(List.of("[0,0,0]", "[1,1,1]"), verified(id, String.join(",", dates)));
    }

    @Test
    public void rangeStartsBaseDurationMinusOneEarlierAndCrossesTheHour() throws Exception {
        app = new MainServiceRun(STORAGE, "SERIAL123");
        app.startSynced();
        File ten = hour(10), eleven = hour(11);
        record(ten, "59_40");    // 30 s before the start: over when it comes
        record(ten, "59_41");    // holds the start
        record(eleven, "0_30");
        record(eleven, "1_0");   // starts at the end
        record(eleven, "1_1");   // after the end
        int id = MainServiceRun.newId();

        // With a base duration of 30 the range starts 29 s early, at 10:59:41: 59_40 falls just
        // outside, 59_41 is the first file, 1_0 starts exactly at the end and is kept, 1_1 is
        // dropped.
        hubRequest(id, "20260305110010", "20260305110100");
        assertTrue("three packets", app.host.runUntil(20000, () -> MainServiceRun.uploads(id).size() >= 3 && !FMSMainService.isUploading));
        assertEquals(List.of(id + "_0_3_20260305105941.mp4", id + "_1_3_20260305110030.mp4", id + "_2_3_20260305110100.mp4"),
                names(id));

        // a start between two recordings: the first one after it is sent too
        int gap = MainServiceRun.newId();
        // Here the early start is 10:59:51, which excludes 59_41, so 0_30 and 1_0 make two
        // packets.
        hubRequest(gap, "20260305110020", "20260305110100");
        assertTrue("two packets", app.host.runUntil(20000, () -> MainServiceRun.uploads(gap).size() >= 2 && !FMSMainService.isUploading));
        assertEquals(List.of(gap + "_0_2_20260305110030.mp4", gap + "_1_2_20260305110100.mp4"), names(gap));
    }

    @Test
    public void requestsWithoutFilesOrBaseDuration() throws Exception {
        app = new MainServiceRun(STORAGE, "SERIAL123");
        app.startSynced();
        File fourteen = hour(14);
        File temp = new File(FMSAppConfiguration.RECORDING_MEMORY_PATH, FMSStorageManager.getTempDirectory());
        // Removed so that the first request finds no recordings waiting in the temp tree.
        FileUtils.deleteDirectory(temp);

        // no file in the range: the empty notice
        int empty = MainServiceRun.newId();
        hubRequest(empty, "20260305140000", "20260305140100");
        assertTrue(app.host.runUntil(20000, () -> !MainServiceRun.notices(empty).isEmpty() && !FMSMainService.isUploading));
        assertEquals("0", MainServiceRun.notices(empty).get(0).getString("packetCount"));
        assertTrue(MainServiceRun.uploads(empty).isEmpty());

        // ... unless recordings still wait in the temp tree: the date is synced first, nothing sent
        temp.mkdirs();
        // Baseline count, so that only a SyncDateTime caused by the next request satisfies the
        // wait.
        int syncs = app.calls("SyncDateTime").size();
        int waiting = MainServiceRun.newId();
        hubRequest(waiting, "20260305140000", "20260305140100");
        assertTrue(app.host.runUntil(20000, () -> app.calls("SyncDateTime").size() > syncs));
        assertTrue("the uploader is free again", app.host.runUntil(10000, () -> !FMSMainService.isUploading));
        assertTrue(MainServiceRun.notices(waiting).isEmpty());
        FileUtils.deleteDirectory(temp);

        // a base duration of 0 sends nothing, not even a VerifyUpload
        record(fourteen, "0_30");
        FMSAppConfiguration.BASEX_DURATION = 0;
        // Nothing is uploaded or noticed in this case, so a new requestPoll call is what shows the
        // request has been handled.
        int polls = MainServiceRun.received("requestPoll", 0).size();
        int noDuration = MainServiceRun.newId();
        hubRequest(noDuration, "20260305140000", "20260305140100");
        assertTrue(app.host.runUntil(20000, () -> MainServiceRun.received("requestPoll", 0).size() > polls && !FMSMainService.isUploading));
        assertTrue(MainServiceRun.notices(noDuration).isEmpty());
        assertTrue(MainServiceRun.uploads(noDuration).isEmpty());
        assertTrue(verified(noDuration, "20260305140030").isEmpty());
    }
}
