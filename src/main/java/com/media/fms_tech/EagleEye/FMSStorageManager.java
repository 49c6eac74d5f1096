/*
 * Works out where a recording file goes, as
 * root/RootDirectoryName/camera/year/month/day/hour/minute_second.mp4, creating any missing
 * folders. getPathOfFolder checks each level from the top down and hands the first missing one to
 * traverse, which creates that level and all below it before returning the file path.
 * RootDirectoryName is shared static state that starts as the temp root and is switched by
 * setRootDirectoryName, so it must be set before paths are built under the main root.
 */
package com.media.fms_tech.EagleEye;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class FMSStorageManager {

    /**
     * Maps each level name to its depth; traverse refills it on every call, using whatever
     * RootDirectoryName holds at that moment as the key for depth 0.
     */
    private static HashMap<String, Integer> map = new LinkedHashMap<>();
    private static String TEMP_DIRECTORY = "TEMP_EagleEye";
    private static String MAIN_DIRECTORY = "EagleEye";
    private static String RootDirectoryName = TEMP_DIRECTORY;

    public static String getTempDirectory() {
        return TEMP_DIRECTORY;
    }

    public static String getMainDirectory() {
        return MAIN_DIRECTORY;
    }

    public static String getRootDirectoryName() {
        return RootDirectoryName;
    }

    public static void setRootDirectoryName(boolean isInMainDirectory) {
        if (isInMainDirectory) RootDirectoryName = MAIN_DIRECTORY;
        else RootDirectoryName = TEMP_DIRECTORY;
    }

    public static String getPathOfFolder(String rootPath, int CameraID, Calendar cal) {

        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);

        //directory now
        File dirNow;
        // Example: for camera 3 with no folder for the current year, the camera check passes, the
        // year check fails, and traverse starts at depth 2 under the camera folder.
        File dirPrev = new File(rootPath + "/" + FMSStorageManager
                .getRootDirectoryName());

        // check if the root folder exists if not start searching from app root
        if (!dirPrev.exists())
            return traverse(getRootDirectoryName(), new File(rootPath), CameraID, year,
                    month, day, hour, min, sec);

        // check if Camera with ID= "CameraID" exists
        dirNow = new File(
                dirPrev.getAbsolutePath() + "/" + String.valueOf(CameraID));

        if (!dirNow.exists())
            return traverse("SourceOfCamera", dirPrev, CameraID, year, month, day, hour, min,
                    sec);
        // check if Year exists
        dirPrev = dirNow;
        dirNow = new File(
                dirPrev.getAbsolutePath() + "/" + String.valueOf(year));

        if (!dirNow.exists()) {
            return traverse("Year", dirPrev, CameraID, year, month, day, hour, min, sec);
        }
        // check if Month exists
        dirPrev = dirNow;
        dirNow = new File(
                dirPrev.getAbsolutePath() + "/" + String.valueOf(month));

        if (!dirNow.exists()) {
            return traverse("Month", dirPrev, CameraID, year, month, day, hour, min, sec);
        }
        //check if Day exists
        dirPrev = dirNow;
        dirNow = new File(
                dirPrev.getAbsolutePath() + "/" + String.valueOf(day));

        if (!dirNow.exists())
            return traverse("Day", dirPrev, CameraID, year, month, day, hour, min, sec);
        //check if Hour exists
        dirPrev = dirNow;
        dirNow = new File(
                dirPrev.getAbsolutePath() + "/" + String.valueOf(hour));

        if (!dirNow.exists())
            return traverse("Hour", dirPrev, CameraID, year, month, day, hour, min, sec);
        // All levels exist; the numbers are not zero-padded, so minute 5, second 9 gives
        // .../5_9.mp4.
        return dirNow.getAbsolutePath() + "/" + String.valueOf(min) + "_" + String.valueOf(sec) + ".mp4";
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static String traverse(String sLatestDir, File dirNow, int CameraID,
                                   int year, int month, int day, int hour, int min, int sec) {
        map.put(getRootDirectoryName(), 0); //root folder (temp or main)
        map.put("SourceOfCamera", 1); //CameraID
        map.put("Year", 2);
        map.put("Month", 3);
        map.put("Day", 4);
        map.put("Hour", 5);
        map.put("Minute", 6);
        // Depth of the first missing level; a name not in the map gives null, and unboxing it
        // throws NullPointerException.
        int iStart = map.get(sLatestDir);
        //create left folders
        String tmp = dirNow.getAbsolutePath();
        // File.mkdir creates a single level, so folders are made top-down in this loop; at depth 6
        // nothing is appended and mkdir on the existing hour folder just returns false. Return
        // values are ignored, so a failed mkdir still yields a path.
        for (int i = iStart; i < 7; i++) {
            if (i == 0) tmp += "/" + getRootDirectoryName();
            if (i == 1) tmp += "/" + String.valueOf(CameraID);
            if (i == 2) tmp += "/" + String.valueOf(year);
            if (i == 3) tmp += "/" + String.valueOf(month);
            if (i == 4) tmp += "/" + String.valueOf(day);
            if (i == 5) tmp += "/" + String.valueOf(hour);
            File dir = new File(tmp);
            dir.mkdir();
        }
        return tmp + "/" + String.valueOf(min) + "_" + String.valueOf(sec) + ".mp4";

    }
}
