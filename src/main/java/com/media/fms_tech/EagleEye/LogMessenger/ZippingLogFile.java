/*
 * Packs the daily log files whose names fall in a date range into one zip archive, uploads it to
 * the tracking endpoint as a single packet, and then deletes it. Each outcome is reported through
 * LogExecutor. An IOException while zipping still sends an upload request, but with no file and a
 * packet count of 0. A file name that does not parse as a date aborts the whole operation with no
 * upload.
 */
package com.media.fms_tech.EagleEye.LogMessenger;

import android.util.Log;

import com.media.fms_tech.EagleEye.FMSAppConfiguration;
import com.media.fms_tech.EagleEye.FMSDate;
import com.media.fms_tech.EagleEye.HttpFileUpload;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class ZippingLogFile {


    public ZippingLogFile()
    {

    }

    /**
     * The archive sits beside the given path with ".zip" appended, so "/x/FMS_Logs" gives
     * "/x/FMS_Logs.zip".
     */
    private ZipOutputStream prepareZipFile(String filePath) throws FileNotFoundException {
        File zip = new File(filePath.concat(".zip"));
        FileOutputStream fos = new FileOutputStream(zip);
        ZipOutputStream zos = new ZipOutputStream(fos);
        return zos;
    }

    public void compressLogFilesIntoZip(int jobImageId, String filePath, Date startDate, Date endDate)
    {

        ZipOutputStream zos = null;
        try {
            zos = prepareZipFile(filePath);
            // Here filePath is treated as a directory, and its entries are the candidates for the
            // archive.
            List<File> files = getListOfRequiredFilesToZip(filePath, startDate, endDate);

            for(File file : files)
            {
                //create a new zip entry
                ZipEntry ze = new ZipEntry(file.getName());
                zos.putNextEntry(ze);
                try (FileInputStream in = new FileInputStream(file)) {
                    int nextByte;
                    // Copies one byte at a time into the current entry.
                    while ((nextByte= in.read()) != -1) {
                        zos.write(nextByte);
                    }
                }
                //close the ZipEntry
                zos.closeEntry();
            }
            // The archive is closed before the upload so that its zip directory is written to
            // disk.
            zos.close();

            // This matches the archive written above only when filePath is
            // LogFileService.getLogDirectoryPath().
            String zipFilePath = LogFileService.getLogDirectoryPath().concat(".zip");
            // Index 0 with count 1 sends the whole range as one packet.
            uploadTextLog(jobImageId, zipFilePath, 0, 1, startDate, endDate);
            // deleteQuietly returns false instead of throwing, and that case is logged as a
            // WARNING.
            if(!FileUtils.deleteQuietly(new File(zipFilePath)))
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.WARNING, getClass().getSimpleName(), "compressLogFilesIntoZip()", null, zipFilePath + " : has not deleted");
        }
        catch (ParseException parEx)
        {
            // A date-parsing failure ends the method with no upload request.
            parEx.printStackTrace();

            String methodParameters = LogExecutor.getFormatedValuesOfParameters("compressLogFilesIntoZip", filePath, startDate.toString(), endDate.toString());
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "compressLogFilesIntoZip()", parEx, methodParameters);
        }
        catch (IOException e) {
            // The request is still sent, with a null path and a packet count of 0.
            uploadTextLog(jobImageId, null, 0, 0, startDate, endDate);
            e.printStackTrace();
            String methodParameters = LogExecutor.getFormatedValuesOfParameters("compressLogFilesIntoZip", filePath, startDate.toString(), endDate.toString());
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "compressLogFilesIntoZip()", e, methodParameters);

        }
        finally {
            // Already closed after a complete archive; after an error this releases the zip file.
            IOUtils.closeQuietly(zos);
        }
    }

    private void uploadTextLog(int jobImageId, String filePath, int packetIndex, int packetCount, Date startDate, Date endDate)
    {

        // The three specific catches below must come before IOException, because each is a
        // subclass of it.
        try {

            // For example, id 7 gives
            // ".../cameraRecordingId=7/packetIndex=0/packetCount=1/startDate=…/endDate=…", with
            // both dates formatted as yyyyMMddHHmmss.
            String serverURL = FMSAppConfiguration.EndPointUri + "api/trackingAPI/UploadRecordingPacketWithDates/cameraRecordingId=" + jobImageId + "/packetIndex=" + packetIndex + "/packetCount=" + packetCount + "/startDate=" + FMSDate.getFormattedStringDate(startDate, "yyyyMMddHHmmss") + "/endDate=" + FMSDate.getFormattedStringDate(endDate, "yyyyMMddHHmmss");


            HttpFileUpload uploadHelper = new HttpFileUpload(
                    serverURL,
                    "my file title",
                    "my file description");

            FileInputStream fileStream = null;
            // A null or empty path leaves the stream null, which is the form used by the no-file
            // request.
            if (filePath != null && !filePath.isEmpty()) {
                fileStream = new FileInputStream(filePath);
            }
            uploadHelper.Send_Now(fileStream);

            // This is logged only when Send_Now returns without throwing.
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "uploadTextLog()", null, "request (" + jobImageId + ") has proceeded. LogFile : " + filePath + " has uploaded");

        } catch (FileNotFoundException fio) {
            Log.d("uploadTextLog", "FileNotFoundException");
            String methodParameters = LogExecutor.getFormatedValuesOfParameters("uploadTextLog", String.valueOf(jobImageId), filePath);
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "uploadTextLog()", fio, methodParameters);

        } catch (MalformedURLException e) {
            Log.e("uploadTextLog", "URL error: " + e.getMessage(), e);
            String methodParameters = LogExecutor.getFormatedValuesOfParameters("uploadTextLog", String.valueOf(jobImageId), filePath);
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "uploadTextLog()", e, methodParameters);

        } catch (SocketException e) {
            Log.e("uploadTextLog", "Socket error: " + e.getMessage(), e);
            String methodParameters = LogExecutor.getFormatedValuesOfParameters("uploadTextLog", String.valueOf(jobImageId), filePath);
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "uploadTextLog()", e, methodParameters);

        } catch (IOException e) {
            Log.e("uploadTextLog", "IO error: " + e.getMessage(), e);
            String methodParameters = LogExecutor.getFormatedValuesOfParameters("uploadTextLog", String.valueOf(jobImageId), filePath);
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "uploadTextLog()", e, methodParameters);
        }
    }


    /**
     * Each entry's name must convert through FMSDate.convertLogFilePathToDate. One name that fails
     * throws ParseException, which abandons the whole archive.
     */
    private ArrayList<File> getListOfRequiredFilesToZip(String filePath, Date startDate, Date endDate) throws ParseException {
        File directory = new File(filePath);
        File[] listOfFiles = directory.listFiles();

        ArrayList<File> requiredListOfFiles = new ArrayList<>();
        for (File file : listOfFiles) {
            Date fileDate = FMSDate.convertLogFilePathToDate(file.getName());

            if(FMSDate.isBetween(startDate,endDate, fileDate))
                requiredListOfFiles.add(file);
        }

        return requiredListOfFiles;
    }


}
