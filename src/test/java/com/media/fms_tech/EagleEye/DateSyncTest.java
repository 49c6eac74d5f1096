package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.media.fms_tech.EagleEye.RecordingServices.ParentRecordingServicesManager;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

/** Job 12: the date sync, and the move of the temporary recordings into the main tree. */
@RunWith(RobolectricTestRunner.class)
public class DateSyncTest {
    private static final File STORAGE = new File("target/device/sync").getAbsoluteFile();

    @Test
    public void portalClockSwitchesRecordingToMainAndMovesTempRecordingsAMinuteLater() throws Exception {
        FileUtils.deleteDirectory(new File(STORAGE, "TEMP_EagleEye"));
        FileUtils.deleteDirectory(new File(STORAGE, "EagleEye"));
        Calendar recorded = new GregorianCalendar(2020, Calendar.JANUARY, 31, 23, 59, 30);
        File temp = write(STORAGE, "TEMP_EagleEye/1/2020/1/31/23/59_30.mp4", "recorded before the sync");
        FMSStorageManager.setRootDirectoryName(false);
        ParentRecordingServicesManager.TIME_DIFFERENCE = 0;
        MainServiceRun run = new MainServiceRun(STORAGE, "SYNC12");
        FMSAppConfiguration.BASEX_DURATION = 5;
        DeviceHost host = run.host;
        StandIns.portal("POST", "/admin/clock?offsetSeconds=3600", "");
        try {
            run.start();
            assertTrue("no sync", host.runUntil(20000, () -> Math.abs(ParentRecordingServicesManager.TIME_DIFFERENCE - 3600000) < 3000));
            long offset = ParentRecordingServicesManager.TIME_DIFFERENCE;
            assertEquals(FMSStorageManager.getMainDirectory(), FMSStorageManager.getRootDirectoryName());
            assertEquals(FMSStorageManager.getMainDirectory(), host.app.getSharedPreferences("SyncDateProcess1", Context.MODE_PRIVATE)
                    .getString("RootDirectory", ""));
            host.runFor(300);
            assertTrue("moved before the minute", temp.exists());

            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            File moved = new File(STORAGE, "EagleEye/1/" + name(recorded.getTimeInMillis() + offset));
            assertTrue(moved.getPath(), host.runUntil(10000, moved::exists));
            assertEquals("recorded before the sync", FileUtils.readFileToString(moved, StandardCharsets.UTF_8));
            assertTrue(host.runUntil(5000, () -> !new File(STORAGE, "TEMP_EagleEye").exists()));
        } finally {
            StandIns.portal("POST", "/admin/clock?offsetSeconds=0", "");
            run.stop();
        }
    }

    @Test
    public void tempRecordingsAreRenamedByTheOffsetAcrossDaysAndTheTempTreeGoes() throws Exception {
        File storage = new File("target/test-work/moves").getAbsoluteFile();
        FileUtils.deleteDirectory(storage);
        FMSAppConfiguration.RECORDING_MEMORY_PATH = storage.getPath();
        write(storage, "TEMP_EagleEye/2/2019/12/31/23/59_50.mp4", "new year");
        write(storage, "TEMP_EagleEye/16/2020/2/29/23/59_55.mp4", "leap day");
        write(storage, "TEMP_EagleEye/16/2020/3/1/10/20_30.mp4", "morning");
        write(storage, "EagleEye/16/2020/3/1/10/20_45.mp4", "replaced");
        FMSManageTemporaryFiles.getManageTemporaryFilesInstance().doRenameOrMoveOfTempFiles(15000);

        assertEquals("new year", read(storage, "EagleEye/2/2020/1/1/0/0_5.mp4"));
        assertEquals("leap day", read(storage, "EagleEye/16/2020/3/1/0/0_10.mp4"));
        assertEquals("morning", read(storage, "EagleEye/16/2020/3/1/10/20_45.mp4"));
        assertFalse(new File(storage, "TEMP_EagleEye").exists());

        // backwards, and nothing left to move
        write(storage, "TEMP_EagleEye/2/2020/1/1/0/0_5.mp4", "back");
        FMSManageTemporaryFiles.getManageTemporaryFilesInstance().doRenameOrMoveOfTempFiles(-10000);
        assertEquals("back", read(storage, "EagleEye/2/2019/12/31/23/59_55.mp4"));
        try {
            FMSManageTemporaryFiles.getManageTemporaryFilesInstance().doRenameOrMoveOfTempFiles(0);
            fail();
        } catch (FMSManageTemporaryFiles.NoTempDirectoryFoundException expected) {
        }
    }

    private static String name(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return c.get(Calendar.YEAR) + "/" + (c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.DAY_OF_MONTH) + "/"
                + c.get(Calendar.HOUR_OF_DAY) + "/" + c.get(Calendar.MINUTE) + "_" + c.get(Calendar.SECOND) + ".mp4";
    }

    private static File write(File storage, String path, String text) throws Exception {
        File file = new File(storage, path);
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
        return file;
    }

    private static String read(File storage, String path) throws Exception {
        return FileUtils.readFileToString(new File(storage, path), StandardCharsets.UTF_8);
    }
}
