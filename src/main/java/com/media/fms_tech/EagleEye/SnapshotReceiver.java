/*
 * A broadcast receiver that, on the "SNAPSHOT_INTENT" action, reads a camera source number, a
 * request ID, a server base URI and a camera map from the intent. It looks up that camera's
 * snapshot RTSP URI in the map and has ffmpeg save one frame to a fixed JPEG file. When ffmpeg
 * reports success, a new HandlerThread uploads the file to the server, tagged with the request ID
 * and the current time. doSnapshot stores the intent values in instance fields, and the ffmpeg
 * callback and UploadImg read them later. Errors are printed or logged, never rethrown to the
 * sender.
 */
package com.media.fms_tech.EagleEye;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SnapshotReceiver extends BroadcastReceiver {
    private String TAG = "SnapShot";
    /**
     * Uses ffmpeg's quality scale, where a lower number means a better JPEG.
     */
    private static String QUALITY_OF_REQUIRED_SNAPSHOT = "-q:v 3";
    /**
     * Placed before -i, so ffmpeg skips the first second of the stream before taking the frame.
     */
    private static String TIME_WHEN_TAKE_SNAPSHOT = "-ss 00:00:01";
    /**
     * Appended directly to endPointURI, so the base URI must end with '/'.
     */
    private static String THE_REQUIRED_UPLOADING_API_URL = "api/trackingAPI/UploadRecordingPacketWithDates/cameraRecordingId=";
    /**
     * Yields 14 digits, year through seconds, for the start and end dates in the upload path.
     */
    private static String FORMAT_OF_DATE_FROM_SERVER = "yyyyMMddHHmmss";
    private String INTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * A single fixed name, so with -y each snapshot overwrites the previous file.
     */
    private String TEMP_IMAGE_NAME = "1.jpg";
    /**
     * -1 marks "not supplied" and is the same default doSnapshot passes to getIntExtra.
     */
    private int requestID = -1;
    private HashMap<String, ?> Cameras;// value = ';'-separated camera details (source at index 0, snapshot rtsp uri at index 3), a StringBuilder or, once parcelled, a String
    private String endPointURI;// base URI of the server which serves the uploading request

    private FFmpeg snapShotFFmpeg;// this object support using ffmpeg library

    /**
     * Signals unusable intent data; onReceive only prints it, so such a broadcast produces no
     * snapshot and no log message.
     */
    class CustomException extends Exception {
        public CustomException(String Message) {
            super(Message);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (intent.getAction().equals("SNAPSHOT_INTENT")) {
            try {
                doSnapshot(context, intent);
            } catch (FFmpegCommandAlreadyRunningException e) {
                e.printStackTrace();
            } catch (CustomException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Order matters: the intent fields are stored and validated first, then the binary is loaded,
     * then the command is built and run. The command's URI lookup depends on the Cameras field set
     * here.
     */
    private void doSnapshot(Context context, Intent intent) throws FFmpegCommandAlreadyRunningException, CustomException {
        int selectedaCameraId = -1;
        selectedaCameraId = intent.getIntExtra("cameraSource", -1);
        endPointURI = intent.getStringExtra("EndPointURI");
        requestID = intent.getIntExtra("id", -1);
        Cameras = (HashMap<String, ?>) intent.getSerializableExtra("Cameras");

        // -1 is the getIntExtra default, so a missing extra is rejected the same way as an
        // explicit -1.
        if (selectedaCameraId == -1)
            throw new CustomException("invalid camera that received from intent : "
                    + selectedaCameraId);
        if (requestID == -1)
            throw new CustomException("invalid request ID that received from intent : "
                    + requestID);
        loadFFMPEGBinary(context);
        // The ffmpeg instance comes from getInstance(context) in loadFFMPEGBinary, so an exception
        // saying a command is already running reaches onReceive and drops this request.
        executeCommand(accumulateFFMPEGArgumets(selectedaCameraId));
    }

    private void loadFFMPEGBinary(Context context) {
        snapShotFFmpeg = FFmpeg.getInstance(context);
        try {
            snapShotFFmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG, "start first loading");
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "fail first loading");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "success first loading");
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "finish first loading");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // An unsupported device is only logged; executeCommand is still called afterwards.
            Log.e("com", e.toString());
        }
    }

    private String[] accumulateFFMPEGArgumets(int selectedaCameraId) throws CustomException {
        // Index 0 of each ';'-separated camera string is the source number and index 3 is the
        // snapshot RTSP URI.
        String rtspUri = getAppropriateRtspUri(selectedaCameraId, 0, 3);//its value will be in ffmpeg command input section
        if (rtspUri == null)
            throw new CustomException("invalid camera that received from intent : "
                    + selectedaCameraId);
        // This string is only logged; the list built below is what ffmpeg actually runs.
        String snapshotCommand = TIME_WHEN_TAKE_SNAPSHOT + " -i " + rtspUri + " -vframes" + " 1 " + QUALITY_OF_REQUIRED_SNAPSHOT + " -y " +INTERNAL_PATH+"/"+ TEMP_IMAGE_NAME;
        Log.e("SnapshotCommand", snapshotCommand);
        //each element of the command list is one argument, so the uri and the output path are kept whole
        List<String> commandArguments = new ArrayList<>();
        commandArguments.addAll(Arrays.asList(TIME_WHEN_TAKE_SNAPSHOT.split(" ")));
        commandArguments.add("-i");
        commandArguments.add(rtspUri);
        commandArguments.add("-vframes");
        commandArguments.add("1");
        commandArguments.addAll(Arrays.asList(QUALITY_OF_REQUIRED_SNAPSHOT.split(" ")));
        commandArguments.add("-y");
        commandArguments.add(INTERNAL_PATH + "/" + TEMP_IMAGE_NAME);
        // Ten arguments result: -ss, 00:00:01, -i, the URI, -vframes, 1, -q:v, 3, -y and the
        // output path.
        return commandArguments.toArray(new String[0]);
    }

    /*this method gets cameraSourceID with its equivalent source uri from hashMap
     *it is different from getAppropriateRtspUri method in return values
     * it has similarity with getAppropriateRtspUri only in getting input and how it selected required field */
    private HashMap<Integer, String> getSpecificRTSPSourcesAndURLs(int indexForCameraSource
            , int indexForRTSPUri) {
        // Keyed by source number, so when two cameras share a source, the one iterated later
        // overwrites the earlier one.
        HashMap<Integer, String> SourceRTSP = new HashMap<>();
        for (
                Object key : Cameras.keySet()) {
            // toString works whether the value is still a StringBuilder or has become a String
            // after parcelling.
            String camera = Cameras.get(key).toString();
            String[] details = camera.split(";");
            // A non-numeric source throws NumberFormatException, which propagates to onReceive.
            SourceRTSP.put(Integer.parseInt(details[indexForCameraSource]), details[indexForRTSPUri]);
        }
        return SourceRTSP;
    }
    /*this method gets a list of sources of rtsp url for cameras then
     * it searches for equivalent rtsp source which will used in ffmpeg command */

    private String getAppropriateRtspUri(int requiredCameraSource, int indexForCameraSource, int indexForRTSPUri) {

        // The map is rebuilt on every lookup from the Cameras field set in doSnapshot.
        HashMap<Integer, String> SourceRTSP = getSpecificRTSPSourcesAndURLs(indexForCameraSource, indexForRTSPUri);

        // Returns null when no camera has the requested source, and the caller turns that into a
        // CustomException.
        for (
                int source : SourceRTSP.keySet()) {
            if (source == requiredCameraSource) {
                return SourceRTSP.get(source);
            }
        }
        return null;
    }

    private void executeCommand(String[] cmd) throws FFmpegCommandAlreadyRunningException {
        snapShotFFmpeg.execute(cmd, new FFmpegExecuteResponseHandler() {
            String TAG = "FFMPEG";

            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "success");
                // The upload runs on its own HandlerThread so the network I/O stays off the thread
                // delivering ffmpeg callbacks.
                final HandlerThread snapshotThread = new HandlerThread("SnapshotThread");
                snapshotThread.start();
                final Handler handler = new Handler(snapshotThread.getLooper());

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            LogExecutor.sendLogMessage(
                                    LogExecutor.LogTypes.INFO,
                                    getClass().getSimpleName(),
                                    "onSuccess()",
                                    null,
                                    "snapshot has captured"
                            );
                            // Reads INTERNAL_PATH and requestID from the receiver's fields, so the
                            // values are the ones set by the doSnapshot call that started this
                            // command.
                            UploadImg(INTERNAL_PATH + "/" + TEMP_IMAGE_NAME, Integer.toString(requestID));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            LogExecutor.sendLogMessage(
                                    LogExecutor.LogTypes.ERROR,
                                    getClass().getSimpleName(),
                                    "onSuccess()",
                                    e,
                                    null
                            );
                        }
                        // the upload was this thread's only work
                        snapshotThread.quit();
                    }
                });
            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG, message);
            }

            // A failed capture is only logged; no upload is attempted.
            @Override
            public void onFailure(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void onStart() {
                Log.d(TAG, "started");
            }

            @Override
            public void onFinish() {
                Log.d(TAG, "finised");
            }
        });
    }

    /**
     * Opening the file throws FileNotFoundException before any request is made. Errors during the
     * send are logged and not thrown.
     */
    public void UploadImg(String path, String requestID) throws FileNotFoundException {
        Log.d("Uploading", "upload called");
        FileInputStream fstrmSnapShotImage = null;
        fstrmSnapShotImage = new FileInputStream(path);

        // For example, base "E/" and request 7 give
        // "E/api/trackingAPI/UploadRecordingPacketWithDates/cameraRecordingId=7/packetIndex=0/packetCount=1/startDate=<14
        // digits>/endDate=<14 digits>". The two dates come from separate new Date() calls.
        String requestUrl = endPointURI + THE_REQUIRED_UPLOADING_API_URL + requestID + "/" +
                "packetIndex=0" + "/" + "packetCount=" + 1
                + "/" + "startDate=" + FMSDate.getFormattedStringDate(new Date() , FORMAT_OF_DATE_FROM_SERVER)
                + "/" + "endDate=" + FMSDate.getFormattedStringDate(new Date() , FORMAT_OF_DATE_FROM_SERVER);




        HttpFileUpload hfu = new HttpFileUpload(
                requestUrl, "my file title", "my file description");
        try {
            hfu.Send_Now(fstrmSnapShotImage);
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.INFO,
                    getClass().getSimpleName(),
                    "onSuccess()",
                    null,
                    "request ("+requestID+") has proceeded. snapshot has Uploaded");
        } catch (MalformedURLException e) {
            // MalformedURLException and SocketException are subclasses of IOException, so they
            // have to be caught before it; all three handlers log the path and request ID.
            Log.e("Snapshot", "URL error: " + e.getMessage(), e);
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    getClass().getSimpleName(),
                    "UploadImg()",
                    e,
                    LogExecutor.getFormatedValuesOfParameters("UploadImg" , path , requestID)
            );
        } catch (SocketException e) {
            Log.e("Snapshot", "Socket error: " + e.getMessage(), e);
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    getClass().getSimpleName(),
                    "UploadImg()",
                    e,
                    LogExecutor.getFormatedValuesOfParameters("UploadImg" , path , requestID)
            );
        } catch (IOException e) {
            Log.e("Snapshot", "IO error: " + e.getMessage(), e);
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    getClass().getSimpleName(),
                    "UploadImg()",
                    e,
                    LogExecutor.getFormatedValuesOfParameters("UploadImg" , path , requestID)
            );
        }
    }
}
