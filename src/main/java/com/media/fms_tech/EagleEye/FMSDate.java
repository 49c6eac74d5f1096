/*
 * Date helpers for the recording and log file layouts: they turn a recording path ending in
 * year/month/day/hour/minute_second.mp4 back into a Date, parse log file names, shift dates, and
 * build hour folder paths for comparison. Each call creates its own SimpleDateFormat or Calendar
 * in the default time zone, so the class holds no shared mutable state.
 */
package com.media.fms_tech.EagleEye;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
public class FMSDate {
    private static String MP4_EXTENSION = "mp4";
    private static String THE_FORAMT_OF_VALID_HERARICY = "yyyy/MM/dd/HH/mm_ss";

    // Inclusive at both ends: a dateToCheck equal to startDate or endDate returns true.
    public static boolean isBetween(Date startDate, Date endDate, Date dateToCheck) {
        return !((dateToCheck.compareTo(startDate)) < 0) && !((dateToCheck.compareTo(endDate)) > 0);
    }

    @SuppressWarnings("SameParameterValue")
    static Calendar shiftDate(Date date, long millis) {
        long dateInMillis = date.getTime();

        long mSec = dateInMillis + millis;
        Calendar result = Calendar.getInstance();
        result.setTimeInMillis(mSec);
        return result;
    }

    public static String getFormattedStringDate(Date date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        return dateFormat.format(date);
    }

    // Scans backwards from startingIndex - 1, so the character at startingIndex itself is never
    // checked; returns -1 when no slash comes before it.
    private static int getNextFrontSlash(int startingIndex, String path) {
        for (int iterator = startingIndex - 1; iterator >= 0; iterator--) {
            if (path.charAt(iterator) == '/') {
                return iterator;
            }
        }
        return -1;
    }

    public static Date convertPathToDate(String path) throws PathNotValidException, ParseException {

        SimpleDateFormat formatter = new SimpleDateFormat(THE_FORAMT_OF_VALID_HERARICY);
        // The substring keeps the "." before the extension, which parse(String) ignores.
        int indexOfExtension = path.indexOf(MP4_EXTENSION);
        // The last slash ends the hour folder. The loop then steps back three more slashes, past
        // day, month and year, leaving startIndex on the slash before the year, so exactly the
        // last five path segments are parsed. A path with fewer levels throws
        // PathNotValidException.
        int nextFrontSlashIndex = getNextFrontSlash(path.length(), path);
        int startIndex = getNextFrontSlash(nextFrontSlashIndex, path);
        if (nextFrontSlashIndex == -1 || startIndex == -1) {
            throw new PathNotValidException();
        }
        for (int iterator = 0; iterator < 3; iterator++) {
            nextFrontSlashIndex = getNextFrontSlash(startIndex, path);
            if (startIndex == -1 || nextFrontSlashIndex == -1) {
                throw new PathNotValidException();
            }
            startIndex = nextFrontSlashIndex;
        }
        startIndex += 1;// Cut off FrontSlash
        return formatter.parse(path.substring(startIndex, indexOfExtension));
    }

    public static Date convertLogFilePathToDate(String logFilePath) throws ParseException {
        // The name must contain .txt; otherwise indexOf gives -1 and substring throws instead of
        // parsing.
        int indexOfLogExtension = logFilePath.indexOf(".txt");
        String filePath = logFilePath.substring(0, indexOfLogExtension);
        // Locale.ENGLISH keeps parsing the same whatever the device locale is.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy_MM_dd", Locale.ENGLISH);
        return formatter.parse(filePath);
    }

    @SuppressWarnings("SameParameterValue")
    private static String getPathFromDate(Date date, int cameraID, String rootFolderName) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are zero-based, so one is added; the numbers are not zero-padded,
        // matching the folder names FMSStorageManager creates.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        return FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + rootFolderName + "/" + cameraID + "/" + year + "/" + month + "/" + day + "/" + hour;
    }

    public static boolean isSameParent(Date date1, Date date2, int cameraID, String rootFolderName) {
        // True when both dates fall in the same camera hour folder, such as minutes 10 and 50 of
        // one hour, but not minute 59 and minute 0 of the next hour.
        return getPathFromDate(date1, cameraID, rootFolderName).equals(getPathFromDate(date2, cameraID, rootFolderName));
    }

    /**
     * @param date the Date object to be shifted.
     * @param sec  the number of seconds to add to the @param date.
     * @return the shifted date.
     */
    static Date shiftDate(Date date, int sec) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, sec);
        return cal.getTime();
    }

    static Date shiftDateByDays(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add carries over month and year boundaries, so adding 1 day to the last day of
        // a month gives the first of the next.
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }

    static class PathNotValidException extends Exception {
        PathNotValidException() {
            super("Path Not Valid to Convert to Date");
        }
    }

}
