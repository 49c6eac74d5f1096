/*
 * Checks that LogExecutor.sendLogMessage writes each call as one comma-separated record into a
 * per-day text file in the FMS_Logs folder through LogFileService, and that a record sent while
 * another lock holds that file waits and is written later, ahead of newer ones. The helper
 * todaysFile rebuilds that file's path. The helper records reads the file and keeps only the
 * records that carry a random UUID mark. Because of the mark, records from other tests or earlier
 * runs in the same shared file are never counted.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;
import com.media.fms_tech.EagleEye.LogMessenger.LogFileService;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/** Job 14: logging through the bound LogFileService into the day's file. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {
    /**
     * Storage root handed to DeviceHost; it lives under target and is reused across runs, which is
     * why every test filters records by a fresh UUID.
     */
    private static final File STORAGE = new File("target/device/storage").getAbsoluteFile();

    /** The day's file; LogFileService fixes its folder when its class is first loaded. */
    private static File todaysFile() {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1 below; month index 2 becomes "3", and no
        // part is zero-padded.
        c.setTimeInMillis(System.currentTimeMillis());
        return new File(LogFileService.getLogDirectoryPath(),
                c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_" + c.get(Calendar.DAY_OF_MONTH) + ".txt");
    }

    /** The records of the day's file that contain the mark, in file order. */
    private static List<String> records(String mark) throws Exception {
        List<String> found = new ArrayList<>();
        String text = FileUtils.readFileToString(todaysFile(), StandardCharsets.ISO_8859_1);
        // The file must not end with a line separator, so records are joined by separators rather
        // than terminated by them.
        assertFalse(text.endsWith(System.lineSeparator()));
        for (String record : text.split(System.lineSeparator()))
            if (record.contains(mark))
                found.add(record);
        return found;
    }

    @Test
    public void eachCallAppendsOneRecordOfSixFieldsToTheDaysFile() throws Exception {
        DeviceHost host = new DeviceHost(STORAGE, null);
        String mark = UUID.randomUUID().toString();
        // The message holds a comma and a newline so the test can check that both are escaped and
        // cannot split the record or its fields.
        Exception error = new IllegalStateException("bad, very\nbad");
        // ERROR is written as level "3", INFO as "1" and WARNING as "2", as the assertions below
        // and in the next test show.
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, "LoggingTest", "first" + mark, error, "a,b\nc");
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, "LoggingTest", "second" + mark, null, null);
        host.idle();

        assertTrue(LogFileService.getLogDirectoryPath().endsWith("/FMS_Logs"));
        List<String> records = records(mark);
        assertEquals(2, records.size());
        // The limit of -1 keeps trailing empty fields, so the INFO record, with no error and no
        // extra, still splits into six fields whose last three are "".
        String[] first = records.get(0).split(",", -1);
        assertEquals(6, first.length);
        // Timestamp form: eight digits, a space, then two-digit hours, minutes and seconds.
        assertTrue(first[0], first[0].matches("[0-9]{8} [0-9]{2}:[0-9]{2}:[0-9]{2}"));
        assertEquals("3", first[1]);
        assertEquals("LoggingTest.first" + mark, first[2]);
        // The exception becomes its class name, a dash and its message; "bad, very\nbad" turns
        // into "bad. very bad" (comma to dot, newline to space).
        assertEquals("java.lang.IllegalStateException-bad. very bad", first[3]);
        // The fourth field names the caller's file, class, method and line, so the test method's
        // own name must show up here.
        assertTrue(first[4], first[4].startsWith(" FileName : LoggingTest.java_Class Name : " + LoggingTest.class.getName()
                + "_Method Name : eachCallAppendsOneRecordOfSixFieldsToTheDaysFile_Line Number : "));
        assertEquals("a.b c", first[5]);
        assertEquals(Arrays.asList("1", "LoggingTest.second" + mark, "", "", ""),
                Arrays.asList(records.get(1).split(",", -1)).subList(1, 6));
        // Each record binds LogFileService and then unbinds, so no connection remains once the
        // host is idle.
        assertTrue("each record's binding is released", shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void parametersAreJoinedWithPipesAndALockedFileKeepsRecordsQueuedInOrder() throws Exception {
        // The format is the name, then each value followed by a pipe, inside parentheses: "a","b"
        // gives "f(a|b|)", and no values gives "f()".
        assertEquals("f(a|b|)", LogExecutor.getFormatedValuesOfParameters("f", "a", "b"));
        assertEquals("f()", LogExecutor.getFormatedValuesOfParameters("f"));

        DeviceHost host = new DeviceHost(STORAGE, null);
        String mark = UUID.randomUUID().toString();
        // The warm-up writes the first marked record, so the day's file exists before it is opened
        // and locked below.
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, "LoggingTest", "warmup", null, mark + "0");
        host.idle();
        // An exclusive lock on the whole file is held while the WARNING record is sent and the
        // host is idled.
        try (RandomAccessFile file = new RandomAccessFile(todaysFile(), "rw"); FileLock lock = file.getChannel().lock()) {
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.WARNING, "LoggingTest", "locked", null,
                    LogExecutor.getFormatedValuesOfParameters("call", mark + "1", "x,y"));
            host.idle();
        }
        // Only the warm-up record is present, so the record sent under the lock was held back, not
        // dropped.
        assertEquals(1, records(mark).size());
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, "LoggingTest", "unlocked", null, mark + "2");
        host.idle();
        List<String> records = records(mark);
        // After the unlock, the next send also flushes the held record, and it lands before the
        // new one.
        assertEquals(3, records.size());
        // The comma in "x,y" inside the parameter list is escaped to "x.y", like any other field.
        assertTrue(records.get(1), records.get(1).endsWith(",2,LoggingTest.locked,,,call(" + mark + "1|x.y|)"));
        assertTrue(records.get(2), records.get(2).endsWith(",1,LoggingTest.unlocked,,," + mark + "2"));
    }
}
