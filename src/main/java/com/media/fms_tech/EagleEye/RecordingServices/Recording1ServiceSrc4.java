/*
 * Runs a background service that records one stream with ffmpeg in repeated passes timed against
 * the seconds of each minute. onStartCommand takes the stream address, output path and starting
 * second from the intent, or from shared storage when no intent arrives, and saves them. It then
 * replaces any earlier loop with a new HandlerThread. Each pass of that loop reads the clock, asks
 * the parent for a recording length and a wait, starts ffmpeg through doCommand and executeCommand
 * when the length is positive, then sleeps. onCreate registers the date-sync receiver, and
 * onDestroy stops the loop and unregisters the receiver.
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

public class Recording1ServiceSrc4 extends ParentRecordingServicesManager {

    /**
     * Second of the minute the cycle is timed against. It stays -1 until onStartCommand sets it,
     * and keeps its old value if the first shared-storage read throws.
     */
    private int headOfSecond = -1;
    private FFmpeg commandFFmpeg = null;
    /**
     * Fixed for this service class and passed unchanged to accumulateFFMPEGArgumets with every
     * command.
     */
    final int CAMERA_SOURCE = 8;
    private String RTSP_URL;
    private String PATH;
    private SyncDateProcess2 syncDateProcess;
    /**
     * Thread that owns the current recording loop. It is replaced on every onStartCommand and
     * handed to endRecordingLoop in onDestroy.
     */
    private HandlerThread handlerThread;


    @Override
    public void onCreate() {
        // The same receiver instance is kept in the field because onDestroy must unregister
        // exactly what is registered here.
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess, new IntentFilter(SYNC_DATE_ACTION));
        Log.w("onCreate", "Here");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc4.class.getSimpleName(), "onStartCommand", null, "OS killed the service at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
        // The loop thread is stopped before the receiver is unregistered and super runs.
        // handlerThread is still null here if onStartCommand never ran.
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try {
            // A null intent means Android recreated the service without a start request. The
            // settings last saved by the else branch are read back from this class's own store.
            if (intent == null) {
                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(), "Path", String.class);
                // The root directory choice lives in SyncDateProcess1's store. A match with the
                // temp or main directory restores the storage manager's setting; any other value
                // leaves it as it is.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class, "RootDirectory", String.class);
                if (rootDirectory.equals(FMSStorageManager.getTempDirectory()))
                    FMSStorageManager.setRootDirectoryName(false);
                else if (rootDirectory.equals(FMSStorageManager.getMainDirectory()))
                    FMSStorageManager.setRootDirectoryName(true);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc4.class.getSimpleName(), "onStartCommand", null, "This service has restarted at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
                extraMessage += LogExecutor.getFormatedValuesOfParameters("getValueInShared", this.getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH, "int.class");
                Log.w(getClass().getSimpleName(), extraMessage);
            } else {
                // A missing HeadOfSecond extra gives 0, so the cycle is then timed from second 0.
                // Missing strings stay null.
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");
                extraMessage += LogExecutor.getFormatedValuesOfParameters("updateSharedData", this.getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH);
                // Each value is saved as a string with a type tag, for example head 15 as "15"
                // with int.class. The null-intent branch can then read it back as the right type
                // after a restart.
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
            // The store state travels in the exception message. It is turned into readable text
            // and logged with whatever parameters were gathered before the failure, and start-up
            // then goes on with the fields as they stood.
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
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc4.class.getSimpleName(), "onStartCommand", e, err + "." + extraMessage);
        }
        // The loop gets final copies, so its timing stays fixed while later calls rewrite the
        // fields. The head-before-end test is done once and passed to both timing helpers.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        final boolean isHeadBeforeEnd = (head < endOfSecond);


        // Every call ends the loop of the call before and starts another thread with its own loop.
        endRecordingLoop(handlerThread);
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        Handler handlerWithThread = new Handler(handlerThread.getLooper());
        handlerWithThread.post(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted clears the flag as it checks it. An interrupt seen between
                // passes ends the loop here.
                while (!Thread.interrupted()) {
                    try {
                        // Only the second within the current minute (0 to 59) is read. Both
                        // helpers derive their values from it, so every pass re-syncs to the wall
                        // clock.
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second", Integer.toString(currentSecond));

                        int Recording_duration = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Recording duration", Integer.toString(Recording_duration));
                        // A duration of 0 or less means this pass only waits. A failed start
                        // other than a busy ffmpeg is logged, and the pass waits as well.
                        if (Recording_duration > 0)
                            try {
                                doCommand(Recording_duration);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc4.class.getSimpleName(), "onStartCommand", e, null);
                            }

                        //waiting to sync
                        int waiting = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(waiting));
                        // TimeUnit.sleep does nothing for a wait of 0 or less, so the next pass
                        // then starts at once.
                        TimeUnit.SECONDS.sleep(waiting);
                    } catch (Exception e) {
                        Log.e("Exception", e.getClass().getName());
                        // This checked exception skips the inner catch and lands here. The running
                        // ffmpeg process is killed, and after a 0.5 second pause the error is also
                        // logged below. The loop then retries without its usual wait.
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
                        // Every other exception ends up here and the loop goes on. An interrupt
                        // during a wait ends the loop above, as sleep clears the interrupt status.
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc4.class.getSimpleName(), "onStartCommand", e, null);
                        e.printStackTrace();
                    }
                }
            }
        });
        return super.onStartCommand(intent, flags, startId);
    }

    private void doCommand(int Recording_duration) throws FFmpegCommandAlreadyRunningException, CustomException {
        // The binary is loaded on the first pass, and again whenever the instance has no load
        // task. Otherwise the loaded instance serves every later pass.
        if (commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null) {
            commandFFmpeg = loadFFMPEGBinary(this.getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", getClass().getName());
        }
        // The command combines the output path, this pass's duration, the stream address and
        // CAMERA_SOURCE. PATH and RTSP_URL are read from fields that onStartCommand may rewrite on
        // another thread.
        String command[] = accumulateFFMPEGArgumets(PATH, Recording_duration, RTSP_URL, CAMERA_SOURCE);
        executeCommand(command);

    }

    private void executeCommand(String cmd[]) throws FFmpegCommandAlreadyRunningException {

        // Results arrive through this handler rather than as a return value. A busy instance
        // throws FFmpegCommandAlreadyRunningException back to the loop.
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
                // The parent extracts just the error part of ffmpeg's output before it is logged.
                String failure = getTheWrongMessageOnlyFromFFMPEGFailure(message);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc4.class.getSimpleName(), "executeCommand", null, LogExecutor.getFormatedValuesOfParameters("Recording1ServiceSrc4.OnFailure", failure));
            }

            @Override
            public void onStart() {
                // startTime and endTime belong to this handler, and each command gets a new one,
                // so every logged difference covers a single run. For example, start 1000 and
                // finish 61000 log 60000 ms.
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
        // Binding is not supported; only start commands drive the service.
        return null;
    }
}
