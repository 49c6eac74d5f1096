/*
 * Records camera source 16 from an RTSP stream with ffmpeg, in slots timed by the second of the
 * current minute. A start with an intent takes the head second, URL and path from its extras and
 * persists them through ManageSharedIntentData. A null-intent restart by the OS reads them back,
 * and restores the root directory choice. The thread of any earlier loop is passed to
 * endRecordingLoop, and a new HandlerThread loops. On each pass it gets a duration from the
 * parent, runs ffmpeg when that is positive, and sleeps the parent's waiting time. A
 * SyncDateProcess2 receiver is registered from create to destroy.
 */
package com.media.fms_tech.EagleEye.RecordingServices;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.media.fms_tech.EagleEye.FMSDate;
import com.media.fms_tech.EagleEye.FMSStorageManager;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;
import com.media.fms_tech.EagleEye.ManageSharedIntentData;
import com.media.fms_tech.EagleEye.SyncDateReceivers.SyncDateProcess1;
import com.media.fms_tech.EagleEye.SyncDateReceivers.SyncDateProcess2;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class Recording2ServiceSrc5 extends ParentRecordingServicesManager {

    /**
     * Slot start second. It is 0 on a fresh instance and stays 0 if a restart fails to read it
     * from storage.
     */
    private int headOfSecond = 0;
    /**
     * Both URL and path go to the ffmpeg argument builder and are persisted for null-intent
     * restarts.
     */
    private String RTSP_URL;
    private String PATH;
    /**
     * Built lazily by doCommand on the loop thread and reused afterwards. It is the instance
     * killed when a command is still busy.
     */
    private FFmpeg commandFFmpeg = null;
    private SyncDateProcess2 syncDateProcess2;
    /**
     * Replaced on every start once the previous one is handed to endRecordingLoop, and handed over
     * again in onDestroy.
     */
    private HandlerThread handlerThread;

    final int CAMERA_SOURCE = 16;// store the number of the camera source

    @Override
    public void onCreate() {
        syncDateProcess2 = new SyncDateProcess2();
        // The receiver is registered before the parent's onCreate runs, and unregistered in
        // onDestroy.
        registerReceiver(syncDateProcess2, new IntentFilter(SYNC_DATE_ACTION));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording2ServiceSrc5.class.getSimpleName(), "onStartCommand", null, "OS killed the service at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess2);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage="";
        try {
            if (intent == null) { // the os the start the service because it found the process (service) killed
                // Reads back what the last intent-driven start saved. SharedException from any
                // read skips the rest and leaves the remaining fields unchanged.
                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(), "Path", String.class);

                // Kept under SyncDateProcess1's data. A match with the temp root sets false and a
                // match with the main root sets true. Anything else changes nothing.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class, "RootDirectory", String.class);
                if(rootDirectory.equals(FMSStorageManager.getTempDirectory()))
                    FMSStorageManager.setRootDirectoryName(false);
                else if(rootDirectory.equals(FMSStorageManager.getMainDirectory()))
                    FMSStorageManager.setRootDirectoryName(true);

                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording2ServiceSrc5.class.getSimpleName(), "onStartCommand", null, "This service has restarted at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
                extraMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH, "int.class");
                Log.w(getClass().getSimpleName(), extraMessage);
            } else {
                // Defaults to 0 when the extra is absent.
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH);
                // Stored as strings tagged with their types, so HeadOfSecond reads back as an int
                // after a restart.
                HashMap<String, ManageSharedIntentData.Pair> values = new HashMap<>();
                values.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond), int.class));
                values.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                values.put("Path", new ManageSharedIntentData.Pair(PATH, String.class));
                ManageSharedIntentData.updateSharedData(getClass(), values);
                Log.w(getClass().getSimpleName(), extraMessage);
            }
        } catch (ManageSharedIntentData.SharedException sharedException) {
            sharedException.printStackTrace();
            String err = "";
            // The message carries a StatesOfShared code, turned into readable text. extraMessage
            // is still empty when a read failed. The recording loop still starts with the current
            // fields.
            switch (sharedException.getMessage()) {
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    err = "No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    err = "No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    err = "Not Supported Type";
                    break;
                default:
                    err = "Unknown Error";
                    break;
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc5.class.getSimpleName(), "onStartCommand", sharedException, err + "." + extraMessage);
        }

        // Final copies are captured by the Runnable. isHeadBeforeEnd compares the two seconds:
        // head 50 and end 10 gives false, and the parent's duration and waiting helpers branch on
        // it.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        final boolean isHeadBeforeEnd = head < endOfSecond;

        // The loop of the start before is ended, so one loop runs, with this start's values.
        endRecordingLoop(handlerThread);
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted() resets the flag while testing it. An interrupt between
                // passes stops the loop here, and one during a sleep arrives as
                // InterruptedException.
                while (!Thread.interrupted()) {
                    try {
                        // Only the second within the minute drives the duration and the wait.
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second", Integer.toString(currentSecond));
                        int durationParameter = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Recording duration", Integer.toString(durationParameter));
                        // A duration of zero or less means the current second is outside the slot,
                        // so the pass only waits. So it does after a failed start other than a busy
                        // ffmpeg, which is logged.
                        if (durationParameter > 0)
                            try {
                                // FFmpegCommandAlreadyRunningException is not caught here. It
                                // reaches the outer catch, so that pass skips the slot wait.
                                doCommand(durationParameter);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc5.class.getSimpleName(), "onStartCommand", e, null);
                            }

                        int waitingTime = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(waitingTime));

                        // Wait until the next recording slot starts
                        TimeUnit.SECONDS.sleep(waitingTime);
                    } catch (Exception exception) {
                        Log.e("Exception", exception.getClass().getName());
                        // The busy command is killed, given 500 ms, then logged, and the next pass
                        // starts immediately. An interrupt in that pause ends the Runnable.
                        if (exception instanceof FFmpegCommandAlreadyRunningException) {
                            try {
                                commandFFmpeg.killProcess();
                            } catch (NoSuchFieldException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            // To give process of killing time
                            try {
                                TimeUnit.MILLISECONDS.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                        } else if (!(exception instanceof InterruptedException)) {
                            boolean custom = exception instanceof CustomException;
                        } else {
                            // An InterruptedException ends the Runnable without logging. Other
                            // exceptions are logged below and the loop continues.
                            return;
                        }
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc5.class.getSimpleName(), "onStartCommand", exception, null);
                        exception.printStackTrace();
                    }
                }
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    private void doCommand(int dur) throws FFmpegCommandAlreadyRunningException, CustomException {
        // Loads the binary when there is no instance or no load task, passing the old instance in
        // and keeping the result.
        if (commandFFmpeg == null || (commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null)) {
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", getClass().getName());
        }
        // The parent assembles the arguments from path, duration, URL and source number 16.
        executeCommand(accumulateFFMPEGArgumets(PATH, dur,RTSP_URL,CAMERA_SOURCE));
    }

    private void executeCommand(String[] command) throws FFmpegCommandAlreadyRunningException {
        // execute throws FFmpegCommandAlreadyRunningException if a command is still running. The
        // callbacks only log, and onFinish reports the milliseconds elapsed since onStart.
        commandFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {

            String TAG = "FFMPEG";
            long startTime, endTime;

            @Override
            public void onSuccess(String message) {
                Log.d(TAG, "success");
            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void onFailure(String message) {
                Log.d(TAG, message);
                // The parent helper keeps just the error part of ffmpeg's output for the ERROR
                // log.
                String szLog = ParentRecordingServicesManager.getTheWrongMessageOnlyFromFFMPEGFailure(message);
                szLog = LogExecutor.getFormatedValuesOfParameters(Recording2ServiceSrc5.class.getSimpleName()+".OnFailure", szLog);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc5.class.getSimpleName(), "executeCommand", null ,szLog);
            }

            @Override
            public void onStart() {
                startTime = System.currentTimeMillis();
                Log.d(TAG, "started at :" + startTime);
            }

            @Override
            public void onFinish() {
                endTime = System.currentTimeMillis();
                Log.d(TAG, "finised : " + endTime);
                Log.d(TAG, "Time difference : " + Long.toString(endTime - startTime));
            }
        });
    }

}
