/*
 * Tests continuous recording end to end and the rules it rests on: one run of the main service
 * must leave a finished mp4 of source 1 named after a second since the test began, while the other
 * tests call the window helpers, the ffmpeg argument builder, FMSStorageManager folder creation
 * and FMSDate path parsing directly. The Windows subclass exposes the manager's window helpers so
 * tests can pass chosen heads and current seconds. BASEX_DURATION, TIME_DIFFERENCE and the root
 * directory name are static, so each test sets the values it relies on first, and two tests put
 * them back in finally blocks.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;

import com.media.fms_tech.EagleEye.RecordingServices.ParentRecordingServicesManager;
import com.media.fms_tech.EagleEye.RecordingServices.Recording1ServiceSrc1;
import com.media.fms_tech.EagleEye.RecordingServices.Recording2ServiceSrc1;
import com.media.fms_tech.EagleEye.RecordingServices.Recording2ServiceSrc7;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 5: continuous recording, and the window, command, folder and path-date rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /**
     * Absolute, so the prefix check on the finished recording's path compares two absolute paths.
     */
    private static final File STORAGE = new File("target/device/recording").getAbsoluteFile();
    /**
     * A decimal number without leading zeros, such as 0 or 12 but not 05, matching the unpadded
     * folder and file names that expectedPath also builds.
     */
    private static final String N = "(0|[1-9][0-9]*)";
    /**
     * Groups: 1 the root, 2 to 5 year, month, day and hour folders, 6 and 7 minute and second in
     * the file name; the camera folder is fixed at 1.
     */
    private static final Pattern RECORDING = Pattern.compile(
            "/(TEMP_EagleEye|EagleEye)/1/" + N + "/" + N + "/" + N + "/" + N + "/" + N + "_" + N + "\\.mp4");

    /** A recording service as the manager builds it, its window helpers called as its loop calls them. */
    static class Windows extends ParentRecordingServicesManager {
        /**
         * The assertions below show, with BASEX_DURATION 20, head plus 20 taken modulo 60: 10
         * gives 30, 50 gives 10, 65 gives 25.
         */
        int end(int head) {
            return getEndOfSecond(head);
        }

        int duration(int head, int now) {
            // The flag head < end tells a window inside one minute (10 < 30) from one that wraps
            // past second 59 (50 < 10 is false).
            return getTheAppropriateDuration(head < end(head), head, end(head), now);
        }

        int waiting(int head, int now) {
            return getTheAppropriateWaiting(head < end(head), head, end(head), now);
        }

        /**
         * Passes the arguments through unchanged, so the test sees the argument array exactly as
         * the recording loop would build it.
         */
        String[] command(String path, int duration, String rtsp, int source) throws Exception {
            return accumulateFFMPEGArgumets(path, duration, rtsp, source);
        }
    }

    @Test
    public void mainServiceRecordsTheCameraIntoTimedMp4Files() throws Exception {
        // Both roots are removed so a file left by an earlier run cannot satisfy the wait below.
        FileUtils.deleteDirectory(new File(STORAGE, "TEMP_EagleEye"));
        FileUtils.deleteDirectory(new File(STORAGE, "EagleEye"));
        StandIns.start();
        // Zero offset on the portal's clock, since finishedRecording accepts only names that fall
        // between the start and the current time of this JVM, give or take two seconds.
        StandIns.portal("POST", "/admin/clock?offsetSeconds=0", "");
        long start = System.currentTimeMillis();
        MainServiceRun run = new MainServiceRun(STORAGE, "SERIAL123");
        // Five-second windows, so a recording can finish inside the 25-second wait.
        FMSAppConfiguration.BASEX_DURATION = 5;
        run.start();
        // A one-element array lets the lambda hand back the file, since a lambda may only capture
        // effectively final locals.
        File[] recording = new File[1];
        try {
            assertTrue("no finished recording", run.host.runUntil(25000, () -> (recording[0] = finishedRecording(start)) != null));
            assertTrue(run.host.services.containsKey(Recording1ServiceSrc1.class.getName()));
            assertTrue(run.host.services.containsKey(Recording2ServiceSrc1.class.getName()));
        } finally {
            // Stopped in finally so the service and its threads end even when the wait fails.
            run.stop();
        }
        assertTrue(recording[0].getPath().startsWith(STORAGE.getPath() + "/"));
    }

    @Test
    public void aNewStartEndsTheEarlierRecordingLoopAndDestroyEndsTheLast() throws Exception {
        // Without a main-service run, each recording service is built directly with Robolectric.
        new DeviceHost(STORAGE, null);
        FMSAppConfiguration.BASEX_DURATION = 5;
        // a window half a minute away: each loop sleeps, as between two windows
        Intent intent = new Intent().putExtra("HeadOfSecond", (Calendar.getInstance().get(Calendar.SECOND) + 30) % 60)
                .putExtra("Path", STORAGE.getPath()).putExtra("RTSP", "rtsp://127.0.0.1:1/none");
        for (Class<? extends ParentRecordingServicesManager> type : Arrays.asList(Recording1ServiceSrc1.class, Recording2ServiceSrc7.class)) {
            Set<Thread> before = loops();
            ServiceController<? extends ParentRecordingServicesManager> service = Robolectric.buildService(type, intent).create();
            // A second start on the same service must not leave two loops running.
            service.startCommand(0, 1);
            service.startCommand(0, 2);
            Set<Thread> started = loops();
            // Only threads that were not alive before this type count, so loops from earlier types
            // or tests are ignored.
            started.removeAll(before);
            // The first loop may take a while to end after the second start, so the set is
            // re-intersected with the live loops every 50 ms for up to five real seconds.
            for (long end = DeviceHost.realMillis() + 5000; started.size() > 1 && DeviceHost.realMillis() < end; started.retainAll(loops()))
                Thread.sleep(50);
            assertEquals(type.getSimpleName() + ": loops after two starts", 1, started.size());
            service.destroy();
            Thread loop = started.iterator().next();
            // join returns after five seconds at most, so a loop that never ends fails the next
            // assertion instead of hanging the test.
            loop.join(5000);
            assertFalse(type.getSimpleName() + ": loop runs on after destroy", loop.isAlive());
        }
    }

    /** The live recording-loop threads of the recording services. */
    private static Set<Thread> loops() {
        Set<Thread> loops = new HashSet<>();
        // Threads are recognised by the name "ht" alone; any other thread of that name would count
        // too, which is why callers subtract what was alive before.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getName().equals("ht") && thread.isAlive())
                loops.add(thread);
        return loops;
    }

    /** A complete mp4 (ftyp first, moov written) of source 1 named after a second since start. */
    private static File finishedRecording(long start) {
        for (String root : new String[]{"TEMP_EagleEye", "EagleEye"}) {
            File camera = new File(STORAGE, root + "/1");
            if (!camera.isDirectory())
                continue;
            for (File file : FileUtils.listFiles(camera, new String[]{"mp4"}, true)) {
                Matcher m = RECORDING.matcher(file.getPath());
                // find lets the pattern match the tail of the absolute path; fewer than 8 bytes
                // cannot hold the size and type fields of the first box.
                if (!m.find() || file.length() < 8)
                    continue;
                // The month group is 1-based while Calendar months start at 0; the name is read in
                // the default time zone, as the path was written.
                Calendar named = new GregorianCalendar(num(m, 2), num(m, 3) - 1, num(m, 4), num(m, 5), num(m, 6), num(m, 7));
                long time = named.getTimeInMillis();
                // Two seconds of leeway on each side absorbs the second-resolution name and the
                // start of the recording.
                if (time < start - 2000 || time > System.currentTimeMillis() + 2000)
                    continue;
                try {
                    // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets.
                    String bytes = new String(FileUtils.readFileToByteArray(file), StandardCharsets.ISO_8859_1);
                    // In MP4 the first box's four-byte size is followed by its type at offset 4;
                    // "moov" present means the file is complete.
                    if (bytes.startsWith("ftyp", 4) && bytes.contains("moov"))
                        return file;
                } catch (java.io.IOException ignored) {
                    // being written or moved
                }
            }
        }
        // null keeps runUntil polling.
        return null;
    }

    private static int num(Matcher m, int group) {
        return Integer.parseInt(m.group(group));
    }

    @Test
    public void windowsRecurEveryMinuteAndWrapPastSecond59() {
        // Twenty-second windows; each trace below adds the waiting to the current second to find
        // where the loop looks again.
        FMSAppConfiguration.BASEX_DURATION = 20;
        Windows w = new Windows();
        // 10..30: records the rest of the window, then looks again at 50 and waits for 10
        assertEquals(30, w.end(10));
        // At second 15 in 10..30, 15 seconds remain, then 35 seconds of waiting lead to second 50.
        assertEquals(15, w.duration(10, 15));
        assertEquals(35, w.waiting(10, 15));
        // At the end second itself the duration is 0, not -1.
        assertEquals(0, w.duration(10, 30));
        // -1 marks a second outside the window; from 50, waiting 20 reaches 70, second 10 of the
        // next minute.
        assertEquals(-1, w.duration(10, 50));
        assertEquals(20, w.waiting(10, 50));
        assertEquals(-1, w.duration(10, 5));
        assertEquals(5, w.waiting(10, 5));
        // 50..10 wraps: recording runs on into the next minute
        assertEquals(10, w.end(50));
        // 40 plus 20 is 60, which wraps to 0, so head 40 is not below its end and takes the
        // wrapping branch, yet still records the full 20 seconds from second 40.
        assertEquals(0, w.end(40));
        assertEquals(20, w.duration(40, 40));
        // At 55 in 50..10, 5 seconds to the end of the minute plus 10 make 15; 55 more seconds of
        // waiting reach second 50.
        assertEquals(15, w.duration(50, 55));
        assertEquals(55, w.waiting(50, 55));
        // At second 5 of the next minute 5 seconds remain, and 45 of waiting lead back to 50.
        assertEquals(5, w.duration(50, 5));
        assertEquals(45, w.waiting(50, 5));
        // In the wrapping window the end second 10 already counts as outside, unlike 30 in the
        // window 10..30.
        assertEquals(-1, w.duration(50, 10));
        assertEquals(-1, w.duration(50, 30));
        assertEquals(20, w.waiting(50, 30));
        // the second half of a manager anchored at 45 gets head 65, which stands for second 5
        assertEquals(25, w.end(65));
        assertEquals(20, w.duration(65, 5));
        assertEquals(60, w.waiting(65, 5));
        assertEquals(-1, w.duration(65, 30));
        assertEquals(35, w.waiting(65, 30));
    }

    @Test
    public void commandRecordsATenthMoreIntoTheFileOfTheCorrectedTime() throws Exception {
        File path = new File("target/test-work/command").getAbsoluteFile();
        FileUtils.deleteDirectory(path);
        path.mkdirs();
        // false selects TEMP_EagleEye as the root, as expectedPath assumes.
        FMSStorageManager.setRootDirectoryName(false);
        // Two hours and thirty seconds, in milliseconds; the file name must carry the current time
        // moved by this amount.
        long offset = 2 * 3600 * 1000L + 30 * 1000L;
        ParentRecordingServicesManager.TIME_DIFFERENCE = offset;
        String[] cmd;
        // The call reads the clock somewhere between before and after, so the name must match the
        // second of one of them.
        long before = System.currentTimeMillis();
        try {
            cmd = new Windows().command(path.getPath(), 12, "rtsp://127.0.0.1:8554/cam", 4);
        } finally {
            ParentRecordingServicesManager.TIME_DIFFERENCE = 0;
        }
        long after = System.currentTimeMillis();
        // The requested 12 seconds become 12.1; the last element, the output path, is checked
        // separately.
        assertEquals(Arrays.asList("-rtsp_transport", "udp", "-stimeout", "5000000", "-i", "rtsp://127.0.0.1:8554/cam",
                "-an", "-t", "12.1", "-vcodec", "copy", "-y"), Arrays.asList(cmd).subList(0, cmd.length - 1));
        String output = cmd[cmd.length - 1];
        assertTrue(output, output.equals(expectedPath(path, before + offset)) || output.equals(expectedPath(path, after + offset)));
        assertTrue(new File(output).getParentFile().isDirectory());
        // Only the parent folders are created; ffmpeg writes the file itself.
        assertFalse(new File(output).exists());
    }

    private static String expectedPath(File path, long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        // Month plus 1 because Calendar months start at 0; numbers are unpadded, as in the
        // RECORDING pattern.
        return path + "/TEMP_EagleEye/4/" + c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/"
                + c.get(Calendar.DAY_OF_MONTH) + "/" + c.get(Calendar.HOUR_OF_DAY) + "/"
                + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND) + ".mp4";
    }

    @Test
    public void folderOfARecordingIsCreatedLevelByLevelUnderTheCurrentRoot() throws Exception {
        File path = new File("target/test-work/folders").getAbsoluteFile();
        FileUtils.deleteDirectory(path);
        path.mkdirs();
        Calendar march = new GregorianCalendar(2021, Calendar.MARCH, 5, 7, 8, 9);
        Calendar december = new GregorianCalendar(2021, Calendar.DECEMBER, 25, 23, 59, 0);
        FMSStorageManager.setRootDirectoryName(false);
        try {
            // Nothing exists under the root yet, so every level from the camera to the hour is
            // created; the file is only named.
            assertEquals(path + "/TEMP_EagleEye/4/2021/3/5/7/8_9.mp4", FMSStorageManager.getPathOfFolder(path.getPath(), 4, march));
            assertTrue(new File(path, "TEMP_EagleEye/4/2021/3/5/7").isDirectory());
            assertFalse(new File(path, "TEMP_EagleEye/4/2021/3/5/7/8_9.mp4").exists());
            // the year exists: the month and below are created
            assertEquals(path + "/TEMP_EagleEye/4/2021/12/25/23/59_0.mp4", FMSStorageManager.getPathOfFolder(path.getPath(), 4, december));
            assertTrue(new File(path, "TEMP_EagleEye/4/2021/12/25/23").isDirectory());
            // every level exists
            assertEquals(path + "/TEMP_EagleEye/4/2021/3/5/7/8_9.mp4", FMSStorageManager.getPathOfFolder(path.getPath(), 4, march));
            // true switches the root to EagleEye for the same date.
            FMSStorageManager.setRootDirectoryName(true);
            assertEquals(path + "/EagleEye/4/2021/3/5/7/8_9.mp4", FMSStorageManager.getPathOfFolder(path.getPath(), 4, march));
            assertTrue(new File(path, "EagleEye/4/2021/3/5/7").isDirectory());
        } finally {
            FMSStorageManager.setRootDirectoryName(false);
        }
    }

    @Test
    public void recordingPathsReadBackAsTheirDates() throws Exception {
        assertEquals(date(2021, 3, 5, 7, 8, 9), FMSDate.convertPathToDate("/s/EagleEye/1/2021/3/5/7/8_9.mp4"));
        assertEquals(date(2020, 12, 31, 23, 59, 58), FMSDate.convertPathToDate("/s/TEMP_EagleEye/16/2020/12/31/23/59_58.mp4"));
        // A bare file name, or one with only day and hour levels, throws PathNotValidException.
        for (String bad : new String[]{"8_9.mp4", "5/7/8_9.mp4"}) {
            try {
                FMSDate.convertPathToDate(bad);
                fail(bad);
            } catch (FMSDate.PathNotValidException expected) {
            }
        }
        // as the upload asks it: isBetween(start, end, date of a file)
        Date start = date(2021, 3, 5, 7, 0, 0), end = date(2021, 3, 5, 7, 1, 0);
        // Both ends of the range count as inside.
        assertTrue(FMSDate.isBetween(start, end, start));
        assertTrue(FMSDate.isBetween(start, end, date(2021, 3, 5, 7, 0, 30)));
        assertTrue(FMSDate.isBetween(start, end, end));
        assertFalse(FMSDate.isBetween(start, end, date(2021, 3, 5, 6, 59, 59)));
        assertFalse(FMSDate.isBetween(start, end, date(2021, 3, 5, 7, 1, 1)));
        // the same hour folder
        assertTrue(FMSDate.isSameParent(date(2021, 3, 5, 14, 5, 0), date(2021, 3, 5, 14, 59, 59), 1, "EagleEye"));
        assertFalse(FMSDate.isSameParent(date(2021, 3, 5, 14, 59, 59), date(2021, 3, 5, 15, 0, 0), 1, "EagleEye"));
        assertFalse(FMSDate.isSameParent(date(2021, 3, 5, 14, 5, 0), date(2021, 3, 6, 14, 5, 0), 1, "EagleEye"));
        // log files: local midnight of the named day
        assertEquals(date(2021, 3, 5, 0, 0, 0), FMSDate.convertLogFilePathToDate("2021_3_5.txt"));
        try {
            FMSDate.convertLogFilePathToDate("notes.txt");
            fail();
        } catch (ParseException expected) {
        }
    }

    private static Date date(int y, int m, int d, int h, int min, int s) {
        // Takes a 1-based month and converts it for GregorianCalendar.
        return new GregorianCalendar(y, m - 1, d, h, min, s).getTime();
    }
}
