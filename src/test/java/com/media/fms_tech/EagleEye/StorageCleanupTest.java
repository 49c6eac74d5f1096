package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.StatFs;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/** Job 13: storage cleanup by DeleteOldFilesService. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StorageCleanupTest.ShadowDisk.class)
public class StorageCleanupTest {
    private static final File STORAGE = new File("target/device/cleanup").getAbsoluteFile();
    private static final long MIB = 1024 * 1024;
    private static final int DISK_BLOCKS = (int) (100 * MIB / ShadowStatFs.BLOCK_SIZE);

    /** The storage's disk: the files under the storage take their size from the free space registered for it. */
    @Implements(StatFs.class)
    public static class ShadowDisk extends ShadowStatFs {
        @Override
        @Implementation
        protected long getAvailableBytes() {
            return super.getAvailableBytes() - FileUtils.sizeOfDirectory(STORAGE);
        }
    }

    private static void recording(String hourFolder, long mib) throws Exception {
        File file = new File(STORAGE, hourFolder + "/0_0.mp4");
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(mib * MIB);
        }
    }

    private static File logOfDaysAgo(int days) throws Exception {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        File log = new File(STORAGE, "FMS_Logs/" + c.get(Calendar.YEAR) + "_" + (c.get(Calendar.MONTH) + 1) + "_"
                + c.get(Calendar.DAY_OF_MONTH) + ".txt");
        FileUtils.writeStringToFile(log, "record", "UTF-8");
        return log;
    }

    /** Recordings in the given folder on a 100 MiB disk with the given MiB free besides the storage's files, and the service started as FMSMainService starts it. */
    private static DeviceHost startCleanup(File recordings, int freeMib) throws Exception {
        FMSAppConfiguration.RECORDING_MEMORY_PATH = recordings.getPath();
        FMSAppConfiguration.MAX_STORAGE_PERCENTAGE = 70;
        DeviceHost host = new DeviceHost(STORAGE, null);
        ShadowStatFs.registerStats(recordings, DISK_BLOCKS, DISK_BLOCKS, (int) (freeMib * MIB / ShadowStatFs.BLOCK_SIZE));
        host.app.startService(new Intent(host.app, DeleteOldFilesService.class));
        host.pump();
        host.idle();
        return host;
    }

    @Test
    public void fullDiskLosesItsOldestHourFoldersAndMonthOldLogsGo() throws Exception {
        FileUtils.deleteDirectory(STORAGE);
        recording("EagleEye/1/2020/5/9/8", 15);
        recording("EagleEye/1/2020/5/9/9", 15);
        recording("EagleEye/1/2020/5/9/10", 20);
        recording("EagleEye/1/2020/5/10/0", 45);
        File old = new File(STORAGE, "FMS_Logs/2020_1_1.txt");
        FileUtils.writeStringToFile(old, "record", "UTF-8");
        File thirtyDays = logOfDaysAgo(30), twentyNineDays = logOfDaysAgo(29);
        File notes = new File(STORAGE, "FMS_Logs/notes.txt");
        FileUtils.writeStringToFile(notes, "not a day", "UTF-8");

        // 95 MiB of recordings on 100 MiB: 5% free, below the 30% that MAX_STORAGE_PERCENTAGE 70 asks; 35% once hours 8 and 9 go
        startCleanup(STORAGE, 100);

        assertFalse(new File(STORAGE, "EagleEye/1/2020/5/9/8").exists());
        assertFalse(new File(STORAGE, "EagleEye/1/2020/5/9/9").exists());
        assertTrue(new File(STORAGE, "EagleEye/1/2020/5/9/10/0_0.mp4").exists());
        assertTrue(new File(STORAGE, "EagleEye/1/2020/5/10/0/0_0.mp4").exists());
        assertFalse(old.exists());
        assertFalse(thirtyDays.exists());
        assertTrue(twentyNineDays.exists());
        assertTrue(notes.exists());
    }

    @Test
    public void mainGoesBeforeTempByNumericNamesAndAFullDiskStopsWhenNothingIsLeft() throws Exception {
        FileUtils.deleteDirectory(STORAGE);
        recording("EagleEye/1/2020/2/1/0", 20);
        recording("EagleEye/1/2020/11/1/0", 5);
        recording("TEMP_EagleEye/1/2019/1/1/0", 5);
        File notes = new File(STORAGE, "FMS_Logs/notes.txt");
        FileUtils.writeStringToFile(notes, "not a day", "UTF-8");

        // 15% free, 35% once month 2 goes: the older temp recording stays
        startCleanup(STORAGE, 45);
        assertFalse(new File(STORAGE, "EagleEye/1/2020/2").exists());
        assertTrue(new File(STORAGE, "EagleEye/1/2020/11/1/0/0_0.mp4").exists());
        assertTrue(new File(STORAGE, "TEMP_EagleEye/1/2019/1/1/0/0_0.mp4").exists());

        // the next tick, 15 minutes on, finds a disk that stays full: both trees go, then it stops
        ShadowStatFs.registerStats(STORAGE, DISK_BLOCKS, 0, 0);
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertFalse(new File(STORAGE, "EagleEye").exists());
        assertFalse(new File(STORAGE, "TEMP_EagleEye").exists());
        assertTrue(notes.exists());
    }

    @Test
    public void anEmptyCameraFolderOrAFileAmongTheHoursCostsNoNewerHourAndTheRecordingsFolderStays() throws Exception {
        FileUtils.deleteDirectory(STORAGE);
        File media = new File(STORAGE, "media");
        recording("media/EagleEye/1/2020/5/9/8", 15);
        recording("media/EagleEye/1/2020/5/9/9", 15);
        FileUtils.writeStringToFile(new File(media, "EagleEye/1/2020/5/9/readme.txt"), "not an hour", "UTF-8");
        new File(media, "EagleEye/2").mkdirs();

        // 15% free, 30% once hour 8 goes
        startCleanup(media, 46);
        assertFalse(new File(media, "EagleEye/1/2020/5/9/8").exists());
        assertFalse(new File(media, "EagleEye/2").exists());
        assertTrue(new File(media, "EagleEye/1/2020/5/9/9/0_0.mp4").exists());

        // a disk that stays full: the emptied folders go up to the recordings folder, which stays
        ShadowStatFs.registerStats(media, DISK_BLOCKS, 0, 0);
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertFalse(new File(media, "EagleEye").exists());
        assertTrue(media.isDirectory());
    }

    @Test
    public void aFileBesideTheCameraFoldersNeitherCrashesNorHangsTheCleanup() throws Exception {
        FileUtils.deleteDirectory(STORAGE);
        recording("EagleEye/1/2020/5/9/8", 5);
        File notes = new File(STORAGE, "EagleEye/notes.txt");
        FileUtils.writeStringToFile(notes, "not a camera", "UTF-8");

        // a disk that stays full: the recordings go, the file stays and keeps the Main folder, and the tick ends
        startCleanup(STORAGE, 0);
        assertFalse(new File(STORAGE, "EagleEye/1").exists());
        assertTrue(notes.exists());
    }
}
