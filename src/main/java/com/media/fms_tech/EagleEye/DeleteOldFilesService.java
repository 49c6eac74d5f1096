/*
 * Keeps the recording storage under its usage limit and removes old log files. When the service is
 * created it starts a timer that ticks every 15 minutes. On each tick, while free space stays
 * below the configured share, it deletes the oldest branch of every camera folder under the main
 * root, or under the temp root when no main root exists. Each deletion walks the numeric folder
 * levels by smallest name, removes that branch depth-first, then removes any parent folders left
 * empty. The anythingDeleted field is shared by the tick loop and deleteRecursive, so a pass that
 * removes nothing ends the loop.
 */
package com.media.fms_tech.EagleEye;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.util.Log;

import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;

import java.io.File;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DeleteOldFilesService extends Service {
    /**
     * Age threshold for log files, in whole days: a file whose name date is 30 or more days old is
     * removed, while one 29 days and 23 hours old truncates to 29 and stays.
     */
    static int daysToRemoveLog = 30;
    // Set when a pass of the cleanup loop deletes anything.
    private boolean anythingDeleted;

    @Override
    public void onCreate() {
        // Long.MAX_VALUE keeps the timer from finishing in practice, and 900000 ms gives a tick
        // every 15 minutes; CountDownTimer delivers onTick on the thread that created it.
        new CountDownTimer(Long.MAX_VALUE, 900000) {


            @Override
            public void onTick(long millisUntilFinished) {
                // Each pass deletes one oldest branch per camera folder and then measures free
                // space again, so deleting stops as soon as usage is back under the limit.
                while (isMemoryRunningOut()) {
                    // Reset before each pass so that only this pass's deletions count.
                    anythingDeleted = false;
                    // The main root wins when both roots exist; the temp root is cleaned only when
                    // no main root exists.
                    MainFolderTypes currentFolderType = checkMainFolderStatusFound();
                    if (currentFolderType.equals(MainFolderTypes.MAIN_FOLDER)) {
                        deleteOldFiles(FMSStorageManager.getMainDirectory());
                    } else if (currentFolderType.equals(MainFolderTypes.TEMP_FOLDER)) {
                        deleteOldFiles(FMSStorageManager.getTempDirectory());
                    } else {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, "DeleteOldFilesService", "onCreate", null, "There is no enough space on the storage.");
                        break;
                    }
                    // A pass that deletes nothing would repeat forever; the next tick tries again.
                    if (!anythingDeleted) break;
                }
            }


            @Override
            public void onFinish() {
                /*Empty Method*/
            }
        }.start();
        // Runs once each time the service is created, not on each tick.
        deleteOldLogFiles();
    }

    private void deleteOldLogFiles() {
        // Log files live on external storage, apart from RECORDING_MEMORY_PATH, and are named by
        // date with a .txt extension.
        File root = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/FMS_Logs");
        if (root.isDirectory()) {
            File[] logList = root.listFiles();
            long currentTime = System.currentTimeMillis();
            Date currentDate = new Date(currentTime);
            for (File fileItem : logList) {
                Date logDate = null;
                try {
                    // A name that fails to parse prints the stack trace and leaves logDate null.
                    logDate = FMSDate.convertLogFilePathToDate(fileItem.getName());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Skip files whose name is not a log date
                if (logDate == null) {
                    continue;
                }

                // Log dates parse to midnight, so the age counts from the start of the named day.
                long fileAge = currentDate.getTime() - logDate.getTime();
                if (TimeUnit.MILLISECONDS.toDays(fileAge) >= daysToRemoveLog) {
                    fileItem.delete();
                }
            }
        }
    }

    /**
     * Compares free space, as an integer percentage of the total, with 100 minus
     * MAX_STORAGE_PERCENTAGE. Example: 8000 MB available of 32000 MB gives 8000*100/32000 = 25,
     * which is below 30 with the default 70, so the method logs 75% consumed and returns true.
     */
    public boolean isMemoryRunningOut() {
        StatFs statFsInfo = new StatFs(FMSAppConfiguration.RECORDING_MEMORY_PATH);
        // Converting to whole MB first means a volume under 1 MB gives a zero total, and the
        // division then throws ArithmeticException.
        long totalSpace = statFsInfo.getTotalBytes() / (1024 * 1024);
        long free = (statFsInfo.getAvailableBytes() / (1024 * 1024)) * 100 / totalSpace;
        if (free < (100 - FMSAppConfiguration.MAX_STORAGE_PERCENTAGE)) {
            Log.e("deleteService", "Memory running out. free: " + free + "percent");
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "isMemoryRunningOut()", null, "Memory running out. " + (100 - free) + "% has consumed");
            return true;
        } else return false;
    }

    /**
     * Returns the index of the directory whose name is the smallest integer, or -1 when there is
     * none; plain files are skipped and ties keep the first. A directory with a non-numeric name
     * throws NumberFormatException. Example: [10, 9, a.mp4] gives 1, since 9 < 10 numerically.
     */
    private int getIndexOfMinimumDirectory(File[] listOfFiles) {
        int index = -1;
        @SuppressWarnings("UnnecessaryLocalVariable")
        int minimumNumberInThisDirectoryLevel = 0;
        // Seeds with entry 0 only if it is a directory; otherwise index stays -1 and the loop
        // takes the first directory it meets.
        if (listOfFiles.length > 0 && listOfFiles[0].isDirectory()) {
            index = 0;
            minimumNumberInThisDirectoryLevel = Integer.parseInt(listOfFiles[0].getName());
        }
        for (int i = 1; i < listOfFiles.length; i++) {
            if (listOfFiles[i].isDirectory() && (index == -1 || minimumNumberInThisDirectoryLevel > Integer.parseInt(listOfFiles[i].getName()))) {
                index = i;
                minimumNumberInThisDirectoryLevel = Integer.parseInt(listOfFiles[i].getName());
            }
        }
        return index;
    }

    /**
     * Reports which recording root exists under RECORDING_MEMORY_PATH.
     */
    private MainFolderTypes checkMainFolderStatusFound() {
        File mainRoot = new File(FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + FMSStorageManager.getMainDirectory());
        File tempRoot = new File(FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + FMSStorageManager.getTempDirectory());
        if (mainRoot.exists()) return MainFolderTypes.MAIN_FOLDER;
        else if (tempRoot.exists()) return MainFolderTypes.TEMP_FOLDER;
        else return MainFolderTypes.NONE;
    }

    /**
     * For each directory under the root, descends by the smallest numeric name at every level and
     * deletes the deepest directory reached. In the camera/year/month/day/hour layout built by
     * FMSStorageManager the last level holds .mp4 files, not directories, so the usual result is
     * removal of each camera's oldest hour folder.
     */
    public void deleteOldFiles(String folder) {
        File root = new File(FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + folder);
        if (root.exists()) {
            File[] listR = root.listFiles();
            // Each array below holds the children of the folder chosen one step up, so it sits one
            // level deeper than its name says: listOfCameras holds the year folders of one camera,
            // listOfYears holds its months, and so on down to listOfHours, which holds the files
            // of the oldest hour.
            for (File listROfFiles : listR) {
                // A plain file beside the camera folders has no branch to delete
                if (!listROfFiles.isDirectory()) {
                    continue;
                }
                File[] listOfCameras = listROfFiles.listFiles();
                int camerasIndexOfMinimumDirectory = getIndexOfMinimumDirectory(listOfCameras);
                if (camerasIndexOfMinimumDirectory != -1) {
                    File[] listOfYears = listOfCameras[camerasIndexOfMinimumDirectory].listFiles();
                    // Find index of minimum directory
                    int yearsIndexOfMinimumDirectory = getIndexOfMinimumDirectory(listOfYears);
                    if (yearsIndexOfMinimumDirectory != -1) {
                        File[] listOfMonths = listOfYears[yearsIndexOfMinimumDirectory].listFiles();
                        int monthsIndexOfMinimumDirectory = getIndexOfMinimumDirectory(listOfMonths);
                        if (monthsIndexOfMinimumDirectory != -1) {
                            File[] listOfDays = listOfMonths[monthsIndexOfMinimumDirectory].listFiles();
                            int daysIndexOfMinimumDirectory = getIndexOfMinimumDirectory(listOfDays);
                            if (daysIndexOfMinimumDirectory != -1) {
                                File[] listOfHours = listOfDays[daysIndexOfMinimumDirectory].listFiles();
                                int hoursIndexOfMinimumDirectory = getIndexOfMinimumDirectory(listOfHours);
                                if (hoursIndexOfMinimumDirectory != -1) {
                                    // The parent is captured first because it is still needed
                                    // after its child is deleted.
                                    File parentOfMinDir = listOfHours[hoursIndexOfMinimumDirectory].getParentFile();
                                    deleteRecursive(listOfHours[hoursIndexOfMinimumDirectory]);
                                    deleteParentsDirectories(parentOfMinDir);
                                } else {
                                    // Usual case: the hour folder holds only files, so the oldest
                                    // hour folder is deleted and any day, month and year folders
                                    // it leaves empty follow.
                                    File hoursParent = listOfDays[daysIndexOfMinimumDirectory].getParentFile();
                                    deleteRecursive(listOfDays[daysIndexOfMinimumDirectory]);
                                    deleteParentsDirectories(hoursParent);
                                }
                            } else {
                                File daysParent = listOfMonths[monthsIndexOfMinimumDirectory].getParentFile();
                                deleteRecursive(listOfMonths[monthsIndexOfMinimumDirectory]);
                                deleteParentsDirectories(daysParent);
                            }
                        } else {
                            File monthsParent = listOfYears[yearsIndexOfMinimumDirectory].getParentFile();
                            deleteRecursive(listOfYears[yearsIndexOfMinimumDirectory]);
                            deleteParentsDirectories(monthsParent);
                        }
                    } else {
                        File yearsParent = listOfCameras[camerasIndexOfMinimumDirectory].getParentFile();
                        deleteRecursive(listOfCameras[camerasIndexOfMinimumDirectory]);
                        deleteParentsDirectories(yearsParent);
                    }
                } else {
                    // A camera folder with no subfolders is removed whole; climbing from root can
                    // also remove root itself once it is empty.
                    deleteRecursive(listROfFiles);
                    deleteParentsDirectories(root);
                }

            }
        } else {
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, this.getClass().getSimpleName(), "deleteOldFiles()", null, "there is Issue with storage device. Memory is running out and no App data found");
        }
    }

    /**
     * Deletes the children before the directory because File.delete removes only empty
     * directories; the log line is written once per directory, before its contents are removed.
     */
    public void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            Log.e("deleteService", fileOrDirectory.getAbsolutePath() + " is deleted!");
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, DeleteOldFilesService.class.getSimpleName(), "deleteRecursive", null, fileOrDirectory.getAbsolutePath() + " is deleted!");
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }
        // The OR-assignment keeps anythingDeleted true once any single delete in the pass
        // succeeds.
        anythingDeleted |= fileOrDirectory.delete();
    }

    /**
     * Climbs upward, deleting each directory until it reaches one that still has entries or the
     * RECORDING_MEMORY_PATH folder, which holds the Main and Temp roots and is never deleted.
     */
    private void deleteParentsDirectories(File directory) {
        // The listFiles check stops at the first folder that still has entries, so sibling
        // recordings are never touched.
        while (!directory.equals(new File(FMSAppConfiguration.RECORDING_MEMORY_PATH)) && directory.listFiles().length == 0) {
            File tempParent = directory.getParentFile();
            directory.delete();
            directory = tempParent;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service runs only when started.
        return null;
    }

    /**
     * Which recording root exists; NONE makes the tick loop log a critical message and stop.
     */
    enum MainFolderTypes {
        MAIN_FOLDER, TEMP_FOLDER, NONE
    }
}
