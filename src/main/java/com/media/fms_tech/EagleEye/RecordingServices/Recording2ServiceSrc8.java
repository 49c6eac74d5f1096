/*
 * Records one camera source, number 128, in repeated ffmpeg runs timed against the second of the
 * minute. onStartCommand gets the start second, RTSP URL and output path in one of two ways: from
 * the start intent, in which case it also saves them to shared data, or, when restarted with a
 * null intent, back from that shared data. It then starts a background loop that asks the parent
 * class for a record length and a wait, launches ffmpeg through doCommand and executeCommand, and
 * sleeps. Each start command replaces the loop held in handlerThread, and onDestroy ends that loop
 * and unregisters the date sync receiver registered in onCreate.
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

public class Recording2ServiceSrc8 extends ParentRecordingServicesManager {
    /**
     * Start second handed in by the manager, which for this service is the manager's clock second
     * plus its base duration; -1 until onStartCommand assigns it, and left at its previous value
     * if the shared data read fails.
     */
    private int headOfSecond = -1;
    /**
     * Set in onStartCommand and read on the loop thread by doCommand on every pass to build the
     * ffmpeg arguments.
     */
    private String PATH, RTSP_URL;
    /**
     * Loaded lazily by doCommand, which reloads it when it is null or its load task is missing;
     * the loop kills its process when a command is still running.
     */
    private FFmpeg commandFFmpeg = null;
    /**
     * Camera source number passed to the argument builder with every command.
     */
    final int CAMERA_SOURCE = 128;
    /**
     * Kept so onDestroy unregisters the same receiver instance that onCreate registered.
     */
    private SyncDateProcess2 syncDateProcess;
    /**
     * Thread running the current recording loop; replaced on each start command and ended in
     * onDestroy.
     */
    private HandlerThread handlerThread;

    public Recording2ServiceSrc8() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        // Registered before super.onCreate, so date sync broadcasts reach this service from
        // creation on, and unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter(SYNC_DATE_ACTION);
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess, intentFilter);
        Log.w("onCreate", "Here");
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // Logs the kill time, ends the recording loop through the parent's endRecordingLoop, then
        // unregisters the receiver before the framework teardown in super.
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording2ServiceSrc8.class.getSimpleName(), "onStartCommand"
                , null, "OS killed the service at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try {
            // A null intent comes from the system restarting the service, so the values saved by
            // the last intent-driven start are read back from this class's shared data.
            if (intent == null) {
                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(), "Path", String.class);

                // The root directory comes from the shared data stored under SyncDateProcess1, not
                // from this class's own entries.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class, "RootDirectory", String.class);

                // Restore the storage root directory after the service is killed and restarted by the OS
                if (rootDirectory.equals(FMSStorageManager.getTempDirectory())) {
                    FMSStorageManager.setRootDirectoryName(false);
                } else if (rootDirectory.equals(FMSStorageManager.getMainDirectory())) {
                    FMSStorageManager.setRootDirectoryName(true);
                }

                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording2ServiceSrc8.class.getSimpleName(), "onStartCommand"
                        , null, "This service has restarted at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));

                // Set only after every read succeeded, so a failed read in this branch logs its
                // error with an empty extra message.
                extraMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH, "int.class");
                Log.w(getClass().getSimpleName(), extraMessage);

            } else {
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");

                // Built before the write, so a failing updateSharedData logs the values it tried
                // to store.
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH);


                // Values are stored as strings paired with their type; a start second of 12 is
                // saved as "12" with int.class and read back as an int on restart.
                HashMap<String, ManageSharedIntentData.Pair> hashMap = new HashMap<>();
                hashMap.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond), int.class));
                hashMap.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                hashMap.put("Path", new ManageSharedIntentData.Pair(PATH, String.class));

                ManageSharedIntentData.updateSharedData(getClass(), hashMap);
                Log.w(getClass().getSimpleName(), extraMessage);
            }

        } catch (ManageSharedIntentData.SharedException e) {
            e.printStackTrace();
            String errorMessage = "";
            // The exception message carries one of the StatesOfShared codes, mapped here to
            // readable text, and any other message becomes Unknown Error; execution then continues
            // with whatever fields were already set.
            switch (e.getMessage()) {
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    errorMessage = "No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    errorMessage = "No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    errorMessage = "Not Supported Type";
                    break;
                default:
                    errorMessage = "Unknown Error";
                    break;
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc8.class.getSimpleName(), "onStartCommand"
                    , e, errorMessage + "." + extraMessage);
        }
        // Copied to final locals so the loop keeps this start's window; isHeadBeforeEnd tells the
        // parent's duration and wait helpers whether the start second lies before the end second
        // from getEndOfSecond.
        final int head = headOfSecond;
        int endOfSecond = getEndOfSecond(head);
        boolean isHeadBeforeEnd = head < endOfSecond;

        // Each start command ends the loop of the start before and creates a fresh thread and
        // loop, which runs until that thread is interrupted.
        endRecordingLoop(handlerThread);
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        (new Handler(handlerThread.getLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Each pass reads the current second, records for the computed length, then sleeps
                // for the computed wait; an interrupt during the sleep raises
                // InterruptedException, which ends the runnable.
                while (!Thread.interrupted()) {
                    try {
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second", Integer.toString(currentSecond));
                        int durationToRecord = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Recording duration", Integer.toString(durationToRecord));

                        // Nothing is recorded when the computed duration is zero or below. A
                        // failed start other than a busy ffmpeg is logged, and the pass still waits.
                        if (durationToRecord > 0)
                            try {
                                doCommand(durationToRecord);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc8.class.getSimpleName(), "onStartCommand"
                                        , e, null);
                            }

                        int timeToWait = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(timeToWait));

                        TimeUnit.SECONDS.sleep(timeToWait);

                    } catch (Exception e) {
                        Log.e("Exception", e.getClass().getName());
                        // When ffmpeg is still busy, the sleep above was skipped, so after killing
                        // its process the pass retries after 500 ms instead of the computed wait.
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
                                // An interrupt during this short pause ends the loop, the same as
                                // an interrupt during the normal wait.
                                return;
                            }
                        } else if (e instanceof InterruptedException) {
                            return;
                        } else if (e instanceof CustomException) {

                        } else {

                        }
                        // Every other exception is logged and the loop carries on with the next pass.
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc8.class.getSimpleName(), "onStartCommand"
                                , e, null);
                        e.printStackTrace();
                    }
                }
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reloads the binary when needed, then builds arguments to record duration seconds from
     * RTSP_URL into PATH; a CustomException from the parent helpers reaches the loop's inner catch
     * and is logged.
     */
    private void doCommand(int duration) throws FFmpegCommandAlreadyRunningException, CustomException {
        if ((commandFFmpeg == null) || (commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null)) {
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", getClass().getName());
        }

        String[] command = accumulateFFMPEGArgumets(PATH, duration, RTSP_URL, CAMERA_SOURCE);
        executeCommand(command);
    }

    private void executeCommand(String[] command) throws FFmpegCommandAlreadyRunningException {
        // The library runs the command asynchronously and throws
        // FFmpegCommandAlreadyRunningException while an earlier run is unfinished, which the loop
        // answers by killing that process.
        commandFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {

            // Per-command timestamps set by onStart and onFinish, so the finish log shows the run
            // length in milliseconds.
            long startTime, endTime;
            String TAG = "FFMPEG";

            @Override
            public void onSuccess(String s) {
                Log.d(TAG, "success");
            }

            @Override
            public void onProgress(String s) {
                Log.d(TAG, s);

            }

            @Override
            public void onFailure(String s) {
                Log.d(TAG, s);

                // Only the error part extracted from ffmpeg's output is logged at ERROR level; the
                // full output already went to logcat above.
                String theWrongMessageOnlyFromFFMPEGFailure = getTheWrongMessageOnlyFromFFMPEGFailure(s);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc8.class.getSimpleName(), "executeCommand"
                        , null, LogExecutor.getFormatedValuesOfParameters("Recording2ServiceSrc8.OnFailure",
                                theWrongMessageOnlyFromFFMPEGFailure));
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
