package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.media.fms_tech.EagleEye.LogMessenger.LogFileService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Job 10: the log files of a range zipped and uploaded on a polled request of Type 2. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private static final File STORAGE = new File("target/test-storage");
    private MainServiceRun app;

    @After
    public void stop() throws Exception {
        if (app != null)
            app.stop();
    }

    private static void queue(int id, String start, String end) throws Exception {
        StandIns.portal("POST", "/admin/request", new JSONObject().put("Id", id).put("Type", 2).put("Source", 1)
                .put("StartDate", start).put("EndDate", end).toString());
    }

    /** The entries of the one zip uploaded for the id: name -> content. */
    private Map<String, String> zipArrives(int id) throws Exception {
        assertTrue(app.host.runUntil(20000, () -> !MainServiceRun.uploads(id).isEmpty()));
        List<File> uploads = MainServiceRun.uploads(id);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).getName(), uploads.get(0).getName().matches(id + "_0_1_\\d{14}\\.zip"));
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(uploads.get(0)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null)
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
        }
        return entries;
    }

    @Test
    public void logFilesOfTheRangeArriveZipped() throws Exception {
        app = new MainServiceRun(STORAGE, "SERIAL123");
        app.startSynced();
        File logs = new File(LogFileService.getLogDirectoryPath());
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(System.currentTimeMillis());
        File today = new File(logs, day.get(Calendar.YEAR) + "_" + (day.get(Calendar.MONTH) + 1) + "_" + day.get(Calendar.DAY_OF_MONTH) + ".txt");
        assertTrue(today.isFile());
        Files.write(new File(logs, "2026_1_10.txt").toPath(), "an older day".getBytes(StandardCharsets.ISO_8859_1));
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd000000", Locale.ENGLISH);
        day.add(Calendar.DATE, -1);
        String yesterday = format.format(day.getTime());
        day.add(Calendar.DATE, 2);
        String tomorrow = format.format(day.getTime());
        int id = MainServiceRun.newId(), none = MainServiceRun.newId();

        queue(id, yesterday, tomorrow);
        queue(none, "20010101000000", "20010102000000");
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        Map<String, String> entries = zipArrives(id);
        assertTrue("the upload names the requested range", app.received("upload").stream().anyMatch(upload -> upload.optString("path")
                .endsWith("cameraRecordingId=" + id + "/packetIndex=0/packetCount=1/startDate=" + yesterday + "/endDate=" + tomorrow)));
        assertTrue(entries.keySet().toString(), entries.containsKey(today.getName()));
        assertFalse(entries.containsKey("2026_1_10.txt"));
        String log = new String(Files.readAllBytes(today.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(log.startsWith(entries.get(today.getName())));
        assertTrue(entries.get(today.getName()).contains("FMSMainService.onCreate"));

        // no log file in the range: the JDK's zip (as Android's since 7) writes an archive without
        // entries, so no IOException takes the empty-notice path
        assertTrue(zipArrives(none).isEmpty());
        assertTrue(MainServiceRun.notices(none).isEmpty());
        assertTrue(app.host.runUntil(10000, () -> !FMSMainService.isUploading));
        assertFalse("the zip beside the log folder is removed", new File(logs.getPath() + ".zip").exists());
    }
}
