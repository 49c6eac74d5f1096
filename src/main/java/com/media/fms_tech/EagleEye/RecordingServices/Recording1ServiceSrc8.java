/*
 * Runs a repeating ffmpeg recording of one camera stream as an Android service. Each start takes
 * the head second, stream URL and output path from the intent and saves them, or reads back the
 * saved values when the intent is null. It then ends any earlier loop and starts a fresh
 * HandlerThread. On each turn that thread reads the wall-clock second, gets a recording length and
 * a wait from parent helpers, runs one ffmpeg command when the length is positive, and sleeps for
 * the wait. onDestroy ends the last loop and unregisters the date-sync receiver that onCreate
 * registered.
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

public class Recording1ServiceSrc8 extends ParentRecordingServicesManager {
    /**
     * Stays -1 until the first start sets it from the intent or from the saved values.
     */
    private int headOfSecond = -1;
    private String RTSP_URL, PATH;
    private FFmpeg commandFFmpeg = null;
    /**
     * Passed unchanged to the argument builder on every command; no other code here reads it.
     */
    final int CAMERA_SOURCE = 128;
    private SyncDateProcess2 syncDateProcess;
    /**
     * Holds the thread of the current recording loop; each start replaces it and onDestroy ends
     * it.
     */
    private HandlerThread handlerThread;

    @Override
    public void onCreate() {
        // Registered on every creation and unregistered in onDestroy, so date-sync broadcasts
        // reach this process while the service runs.
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess, new IntentFilter(SYNC_DATE_ACTION));
        Log.w("onCreate","Here");
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc8.class.getSimpleName(), "onStartCommand", null, "OS killed the service at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
        // The loop is ended before the receiver is unregistered, so no recording turn starts after
        // teardown has begun.
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try {
            if (intent == null) {
                // Saved values come back with the type they were written with: the head second was
                // stored as its decimal text tagged int.class.
                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(), "Path", String.class);
                // The root directory is read from SyncDateProcess1's saved values, not this
                // service's. A value equal to neither the temp nor the main directory leaves the
                // storage setting unchanged.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class, "RootDirectory", String.class);
                if (rootDirectory.equals(FMSStorageManager.getTempDirectory())) {
                    FMSStorageManager.setRootDirectoryName(false);
                } else if (rootDirectory.equals(FMSStorageManager.getMainDirectory())) {
                    FMSStorageManager.setRootDirectoryName(true);
                }
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc8.class.getSimpleName(), "onStartCommand", null, "This service has restarted at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));

                extraMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH, "int.class");
                Log.w(getClass().getSimpleName(), extraMessage);
            } else {
                // A missing extra yields 0, which is then saved as "0" and becomes the head second
                // after a later restart.
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH);


                HashMap<String, ManageSharedIntentData.Pair> hashMap = new HashMap<>();
                hashMap.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond), int.class));
                hashMap.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                hashMap.put("Path", new ManageSharedIntentData.Pair(PATH, String.class));
                // Saving under this class is what allows a later start with a null intent to
                // recover the same head second, URL and path.
                ManageSharedIntentData.updateSharedData(getClass(), hashMap);
                Log.w(getClass().getSimpleName(), extraMessage);

            }
        } catch (ManageSharedIntentData.SharedException e) {
            // Any fields read before the failing key keep their new values and the rest keep their
            // old ones. The loop below still starts with whatever values the fields hold.
            e.printStackTrace();
            String error = "";
            switch (e.getMessage()) {
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND: {
                    error = "No Shared Found";
                }
                break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND: {
                    error = "No Key In Shared Found";
                }
                break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE: {
                    error = "Not Supported Type";
                }
                break;
                default: {
                    error = "Unknown Error";
                }
                break;
            }
            // If the exception came before extraMessage was set, the log carries only the error
            // text and a trailing ".".
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc8.class.getSimpleName(), "onStartCommand", e, error + "." + extraMessage);
        }
        // The head second is copied into a final local so the loop keeps this start's value even
        // if a later start changes the field.
        final int head = headOfSecond;
        int endOfSecond = getEndOfSecond(head);
        // The comparison is made once per start, and the loop reuses it on every turn.
        boolean isHeadBeforeEnd = head < endOfSecond;
        // The loop of the start before is ended, so one loop runs, with this start's values.
        endRecordingLoop(handlerThread);
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        // Calendar.SECOND gives 0 to 59, so every turn's length and wait are
                        // computed from the position within the current minute.
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second", Integer.toString(currentSecond));
                        int recordingDuration = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Recording duration", Integer.toString(recordingDuration));
                        // A zero or negative length skips recording, but the wait still happens.
                        // So it does after a failed start other than a busy ffmpeg, which is logged.
                        if (recordingDuration > 0) {
                            try {
                                doCommand(recordingDuration);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc8.class.getSimpleName(), "onStartCommand", e, null);
                            }
                        }
                        int secondsToWait = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(secondsToWait));
                        TimeUnit.SECONDS.sleep(secondsToWait);
                    } catch (Exception e) {
                        // An exception from ffmpeg or from the sleep skips the rest of the turn,
                        // including the wait, so the next turn starts at once unless the handler
                        // returns.
                        Log.e("Exception", e.getClass().getName());
                        // A busy ffmpeg propagates past the inner catch. The running process is
                        // killed, and a 500 ms pause keeps the next attempt from coming right
                        // away; the event is then logged.
                        if (e instanceof FFmpegCommandAlreadyRunningException) {
                            try {
                                commandFFmpeg.killProcess();
                            } catch (NoSuchFieldException e1) {
                                e1.printStackTrace();
                            } catch (IllegalAccessException e1) {
                                e1.printStackTrace();
                            }
                            try {
                                TimeUnit.MILLISECONDS.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                                return;
                            }
                        } else if (e instanceof InterruptedException) {
                            // An interrupted sleep ends run(), which is the only exit besides the
                            // interrupted-flag check on the while.
                            return;
                        } else if (e instanceof CustomException) {

                        }
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc8.class.getSimpleName(), "onStartCommand", e, null);
                        e.printStackTrace();
                    }
                }
            }
        });

        // The restart behaviour is whatever the parent returns; this method only sets the loop up.
        return super.onStartCommand(intent, flags, startId);
    }

    private void doCommand(int recordingDuration) throws FFmpegCommandAlreadyRunningException, CustomException {
        // The binary is loaded when there is no instance yet or its load task is null; otherwise
        // the instance is reused across turns.
        if (commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null) {
            commandFFmpeg = loadFFMPEGBinary(this.getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", this.getClass().getName());
        }
        String[] cmd = accumulateFFMPEGArgumets(PATH, recordingDuration, RTSP_URL, CAMERA_SOURCE);
        executeCommand(cmd);
    }

    private void executeCommand(String[] cmd) throws FFmpegCommandAlreadyRunningException {
        // The library throws FFmpegCommandAlreadyRunningException while an earlier command is
        // still running. The handler's callbacks report progress and the outcome later.
        commandFFmpeg.execute(cmd, new FFmpegExecuteResponseHandler() {
            String TAG = "FFMPEG";
            long endTime;
            long startTime;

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
                // The full failure text goes to the debug log first, and only the part picked out
                // by the parent helper is sent as an error.
                message = getTheWrongMessageOnlyFromFFMPEGFailure(message);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc8.class.getSimpleName(), "executeCommand", null, LogExecutor.getFormatedValuesOfParameters("Recording1ServiceSrc8.OnFailure", message));
            }

            @Override
            public void onStart() {
                startTime = System.currentTimeMillis();
                Log.d(TAG, "started at :" + startTime);
            }

            @Override
            public void onFinish() {
                // The logged difference is the elapsed milliseconds between this command's start
                // and finish callbacks.
                endTime = System.currentTimeMillis();
                Log.d(TAG, "finised : " + endTime);
                Log.d(TAG, "Time difference : " + Long.toString(endTime - startTime));
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so clients can only start and stop the service.
        return null;
    }
}
