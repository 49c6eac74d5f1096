package com.media.fms_tech.EagleEye;

import android.util.Log;

import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Moves recordings from the Temp tree into the Main tree, shifting the date in each file's path by
 * a fixed offset.
 */
public class FMSManageTemporaryFiles {
    /*Singleton FMSManageFiles Instance*/
    private static FMSManageTemporaryFiles instance;
    private static String MP4_EXTENSION = ".mp4";

    private FMSManageTemporaryFiles() {
    }

    /**
     * Created lazily on first call.
     */
    public static FMSManageTemporaryFiles getManageTemporaryFilesInstance() {
        if (instance == null) instance = new FMSManageTemporaryFiles();
        return instance;
    }

    /**
     * Rename the file
     *
     * @param file       Source file.
     * @param renamedPar Destination file.
     * @throws FMSDate.PathNotValidException This exception handles Not Valid Path Exception.
     * @throws ParseException                handles loss of the data during the Parsing the file path from string to file type.
     * @throws IOException                   throws input/output Exception.
     */
    private void renameFile(File file, File renamedPar) throws FMSDate.PathNotValidException, ParseException, IOException {
        // Commons IO moveFile throws when the destination exists, so an existing destination is
        // deleted first.
        if (renamedPar.exists()) {
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.WARNING, getClass().getSimpleName(), "renameFile()", null, "File : " + renamedPar.toString() + " is already exist. it will be replaced!");
            renamedPar.delete();
        }
        FileUtils.moveFile(file, renamedPar);
        Log.e("previous File Name", file.getAbsolutePath());
        Log.e("New File Name", renamedPar.getAbsolutePath());
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "renameFile()", null, "File : " + file.toString() + " has renamed to " + renamedPar.toString());
    }

    /**
     * This method will generate the name of the new file after adding shiftBy param to the date of the file.
     *
     * @param file    the file to be renamed or moved
     * @param shiftBy The milliseconds to be added to the date of the file.
     * @return new name of the parameter file.
     * @throws FMSDate.PathNotValidException     This exception handles Not Valid Path Exception.
     * @throws java.text.ParseException This exception handles loss of the data during the Parsing the file path from string to file type.
     */
    private String getTheNameOfTheNewFile(File file, long shiftBy) throws FMSDate.PathNotValidException, ParseException {
        String fileName;
        String pathOfOldFile = file.getAbsolutePath();
        Date dateOfThePathOfOldFile = FMSDate.convertPathToDate(pathOfOldFile);
        // The long argument selects the millisecond overload of shiftDate.
        Calendar newDate = FMSDate.shiftDate(dateOfThePathOfOldFile, shiftBy);
        String strYear = "" + newDate.get(Calendar.YEAR);
        String strMonth = "" + (newDate.get(Calendar.MONTH) + 1);
        String strDay = "" + newDate.get(Calendar.DAY_OF_MONTH);
        String strHour = "" + newDate.get(Calendar.HOUR_OF_DAY);
        String strMinute = "" + newDate.get(Calendar.MINUTE);
        String strSecond = "" + newDate.get(Calendar.SECOND);
        fileName = strYear + "/" + strMonth + "/" + strDay + "/" + strHour + "/" + strMinute + "_" + strSecond + MP4_EXTENSION;
        return fileName;
    }

    /**
     * The responsibility of this method is renaming or moving all Temporary to main path also delete the Temp directory after that.
     *
     * @param time the offset in milliseconds added to the date of each file.
     * @throws FMSDate.PathNotValidException This exception handles Not Valid Path Exception.
     * @throws ParseException        This exception handles loss of the data during the Parsing the file path from string to file type.
     */
    public void doRenameOrMoveOfTempFiles(long time) throws FMSDate.PathNotValidException, ParseException, IOException, NoTempDirectoryFoundException {
        ArrayList<String> fileItemsPathList;
        String tempDirectory = FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + FMSStorageManager.getTempDirectory();
        File f = new File(tempDirectory);
        if (!f.exists()) {
            // A missing Temp directory is signalled by this exception, not treated as nothing to
            // move.
            throw new NoTempDirectoryFoundException();
        }
        fileItemsPathList = getPathsOfFiles(f, new ArrayList<String>());
        File fileItem;
        String newFileName;
        for (String filePath : fileItemsPathList) {
            fileItem = new File(filePath);
            newFileName = getTheNameOfTheNewFile(fileItem, time);
            // The camera id taken from the Temp path is kept as the first segment under Main.
            String newPath = FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + FMSStorageManager.getMainDirectory() + "/" + getCameraSource(fileItem) + "/" + newFileName;
            File renamed = new File(newPath);
            renameFile(fileItem, renamed);
        }
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "doRenameOrMoveOfTempFiles()", null, "moving Temp Files. " + fileItemsPathList.size() + " file(s) has moved.");
        FileUtils.deleteDirectory(f);
    }

    /**
     * Extract the camera source id from file path
     *
     * @param path         File path.
     * @param indexToStart The index of starting extraction from the path
     * @return the camera source ID.
     */
    private String getCameraSourceFromPath(String path, int indexToStart) {
        // Copies characters from indexToStart up to the next '/' or '\\', or up to the end of the
        // string.
        StringBuilder result = new StringBuilder();
        while (indexToStart < path.length() && path.charAt(indexToStart) != '/' && path.charAt(indexToStart) != '\\') {
            result.append(path.charAt(indexToStart));
            indexToStart++;
        }
        return result.toString();
    }

    /**
     * This method will return the camera source id from file object.
     *
     * @param file The file of which want to obtain the source from it.
     * @return the camera source ID.
     */
    private String getCameraSource(File file) {
        String dataPath = file.getAbsolutePath();
        // Uses the first occurrence of the Temp name in the absolute path; the segment after it is
        // the camera id, e.g. ".../TEMP_EagleEye/3/..." gives "3".
        int indexOfTempName = dataPath.indexOf(FMSStorageManager.getTempDirectory());
        int indexOfCameraSourceOfTheFile = indexOfTempName + FMSStorageManager.getTempDirectory().length() + 1;// extra '1' skips the path separator
        return getCameraSourceFromPath(dataPath, indexOfCameraSourceOfTheFile);
    }

    /**
     * Retreive all children of directory in ArrayList
     *
     * @param file the back call of nested recursion.
     * @param list of the file objects which have passed in the recursion.
     * @return list of the file objects which have been traversed from the back call.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private ArrayList<String> getPathsOfFiles(File file, ArrayList<String> list) {
        // Collects regular-file paths depth-first; directories themselves are not added, and the
        // same list instance is returned.
        if (file.isDirectory()) {
            File[] listOfFiles = file.listFiles();
            for (File fileItem : listOfFiles) {
                list = getPathsOfFiles(fileItem, list);
            }
        } else {
            list.add(file.getAbsolutePath());
            return list;
        }
        return list;
    }

    /**
     * It is an exception handler for the no temp directory found.
     */
    @SuppressWarnings("WeakerAccess")
    class NoTempDirectoryFoundException extends Exception {
        final static String MESSAGE = "There is no Directory named as Temp directory";

        public NoTempDirectoryFoundException() {
            super(MESSAGE);
        }
    }
}
