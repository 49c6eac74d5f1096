/*
 * Records one stream with ffmpeg in repeated passes that are aligned to the seconds of the minute,
 * running as an Android service. onStartCommand gets the starting second, stream address and
 * output path from the intent, or reloads them from shared storage when started with a null
 * intent, and persists them. It then stops the previous loop and launches a fresh HandlerThread.
 * On each pass that thread reads the clock, gets a duration and a wait from the parent, runs
 * doCommand and executeCommand when the duration is positive, and sleeps. onCreate registers the
 * date-sync receiver, and onDestroy ends the loop and unregisters it.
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

public class Recording1ServiceSrc5 extends ParentRecordingServicesManager {

    /**
     * Starting second of the cycle. It is -1 before any start command, and keeps its prior value
     * if the first read from shared storage fails.
     */
    private int headOfSecond = -1;
    private FFmpeg commandFFmpeg = null;
    /**
     * Constant for this class, handed as-is to accumulateFFMPEGArgumets on every pass.
     */
    final int CAMERA_SOURCE = 16;
    private String RTSP_URL;
    private String PATH;
    private SyncDateProcess2 syncDateProcess;
    /**
     * Holds the thread of the active loop. It is swapped on each onStartCommand and passed to
     * endRecordingLoop when the service is destroyed.
     */
    private HandlerThread handlerThread;


    @Override
    public void onCreate() {

        // The receiver is stored so that onDestroy can unregister the very instance registered
        // here.
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess, new IntentFilter(SYNC_DATE_ACTION));
        Log.w("onCreate", "Here");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc5.class.getSimpleName(), "onStartCommand", null, "OS killed the service at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
        // The loop ends first, then the receiver is unregistered, then super runs. The field is
        // null if no start command ever arrived.
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try {
            // Android hands over a null intent when it re-creates the service on its own. The
            // values written to this class's store by the other branch are then reloaded.
            if (intent == null) {
                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(), "Path", String.class);
                // The root directory is read from SyncDateProcess1's store. Equal to the temp or
                // main directory, it resets the storage manager's setting; anything else leaves it
                // unchanged.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class, "RootDirectory", String.class);
                if (rootDirectory.equals(FMSStorageManager.getTempDirectory()))
                    FMSStorageManager.setRootDirectoryName(false);
                else if (rootDirectory.equals(FMSStorageManager.getMainDirectory()))
                    FMSStorageManager.setRootDirectoryName(true);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc5.class.getSimpleName(), "onStartCommand", null, "This service has restarted at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
                extraMessage += LogExecutor.getFormatedValuesOfParameters("getValueInShared", this.getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH, "int.class");
                Log.w(getClass().getSimpleName(), extraMessage);
            } else {
                // Without a HeadOfSecond extra the head becomes 0, and absent strings are null.
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");
                extraMessage += LogExecutor.getFormatedValuesOfParameters("updateSharedData", this.getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH);
                // Values are stored as text plus a type tag, for example head 30 as "30" with
                // int.class. This is what the null-intent branch needs to rebuild them later.
                HashMap<String, ManageSharedIntentData.Pair> valueToBeShared = new HashMap<>();
                valueToBeShared.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond), int.class));
                valueToBeShared.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                valueToBeShared.put("Path", new ManageSharedIntentData.Pair(PATH, String.class));
                ManageSharedIntentData.updateSharedData(getClass(), valueToBeShared);
                Log.w(getClass().getSimpleName(), extraMessage);
            }

        } catch (ManageSharedIntentData.SharedException e) {
            e.printStackTrace();
            String err;
            // The message carries the store state and is mapped to text for the error log,
            // together with the parameters collected so far. Setup continues with whatever the
            // fields hold.
            switch (e.getMessage()) {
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
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc5.class.getSimpleName(), "onStartCommand", e, err + "." + extraMessage);
        }
        // These final copies fix the timing of the loop about to start. A later call rewrites the
        // fields but launches a new loop with new copies.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        final boolean isHeadBeforeEnd = (head < endOfSecond);


        // Each call ends the loop of the call before and starts its own thread and loop, so one
        // loop runs at a time.
        endRecordingLoop(handlerThread);
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        Handler handlerWithThread = new Handler(handlerThread.getLooper());
        handlerWithThread.post(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted resets the flag when it reads it. An interrupt noticed
                // between passes stops the loop here.
                while (!Thread.interrupted()) {
                    try {
                        // The second of the current minute, 0 to 59, drives both the duration and
                        // the wait, so every pass realigns to the clock.
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second", Integer.toString(currentSecond));
                        int Recording_duration = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Recording duration", Integer.toString(Recording_duration));
                        // Zero or negative means nothing is recorded this pass, only the wait
                        // runs. A failed start other than a busy ffmpeg is logged, then waited.
                        if (Recording_duration > 0)
                            try {
                                doCommand(Recording_duration);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc5.class.getSimpleName(), "onStartCommand", e, null);
                            }


                        int waiting = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(waiting));
                        // A wait of 0 or less makes TimeUnit.sleep return at once, so the next
                        // pass begins immediately.
                        TimeUnit.SECONDS.sleep(waiting);


                    } catch (Exception e) {
                        Log.e("Exception", e.getClass().getName());
                        // The inner catch does not take this checked exception. The busy ffmpeg
                        // process is killed, the thread pauses 0.5 seconds, and the error is
                        // logged below. The next pass follows with no timed wait.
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
                            return;
                        } else if (e instanceof CustomException) {

                        }
                        // All other exceptions reach this log and the loop continues. An interrupt
                        // during sleep is cleared when sleep throws, so it ends the loop above.
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc5.class.getSimpleName(), "onStartCommand", e, null);
                        e.printStackTrace();
                    }
                }
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    private void doCommand(int Recording_duration) throws FFmpegCommandAlreadyRunningException, CustomException {
        // Loading happens on the first pass, or whenever the instance has no load task. Otherwise
        // the instance already held is used.
        if (commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null) {
            commandFFmpeg = loadFFMPEGBinary(this.getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", getClass().getName());
        }
        // The arguments are built from the path, this pass's duration, the stream address and
        // CAMERA_SOURCE. The string fields may be rewritten meanwhile by onStartCommand on the
        // main thread.
        String command[] = accumulateFFMPEGArgumets(PATH, Recording_duration, RTSP_URL, CAMERA_SOURCE);
        executeCommand(command);

    }

    private void executeCommand(String cmd[]) throws FFmpegCommandAlreadyRunningException {

        // Outcomes are reported through this handler, not returned. When the instance is already
        // busy, the exception goes back to the loop.
        commandFFmpeg.execute(cmd, new FFmpegExecuteResponseHandler() {

            String TAG = "FFMPEG";
            long startTime;
            long endTime;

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
                // Only the error text extracted by the parent from ffmpeg's output is logged.
                String failure = getTheWrongMessageOnlyFromFFMPEGFailure(message);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc5.class.getSimpleName(), "executeCommand", null, LogExecutor.getFormatedValuesOfParameters("Recording1ServiceSrc5.OnFailure", failure));
            }

            @Override
            public void onStart() {
                // Each command gets its own handler, so these timestamps never mix between runs.
                // For example, start 5000 and finish 35000 log a difference of 30000 ms.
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

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service works only through start commands.
        return null;
    }
}
