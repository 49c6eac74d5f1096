/*
 * Records camera source 1 as a foreground service in ffmpeg clips that fall in a window of seconds
 * repeating every minute. onStartCommand takes the window head, RTSP URL and path from the intent
 * and saves them to shared data. When the system restarts the service with a null intent, it reads
 * them back instead. It then replaces any earlier loop with a new one on its own HandlerThread.
 * Each pass asks the parent for a duration and a wait based on the current second, calls doCommand
 * when the duration is positive, and sleeps. onCreate registers the date-sync receiver, and
 * onDestroy ends the loop before unregistering it.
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

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class Recording1ServiceSrc1 extends ParentRecordingServicesManager {
    private String PATH;
    private String RTSP_URL;
    /**
     * Stays -1 until a start sets it; a start intent without the extra gives 0.
     */
    private int headOfSecond = -1;
    /**
     * Fetched on first use by doCommand and reused for every clip; the loop also uses it to kill a
     * busy run.
     */
    private FFmpeg commandFFmpeg = null;
    /**
     * Source number passed to the path builder for the output folder.
     */
    final int CAMERA_SOURCE = 1;
    private SyncDateProcess1 syncDateReceiver;
    /**
     * Thread of the current recording loop, replaced on each start and ended on destroy.
     */
    private HandlerThread ht;

    public Recording1ServiceSrc1() {
        super();
    }

    @Override
    public void onCreate() {
        // Paired with the unregister in onDestroy; unregistering a receiver that was never
        // registered throws.
        syncDateReceiver = new SyncDateProcess1();
        registerReceiver(syncDateReceiver, new IntentFilter(SYNC_DATE_ACTION));
        Log.w("onCreate","Here");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc1.class.
                        getSimpleName(), "onStartCommand", null, "OS killed the service at : " +
                        FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
        endRecordingLoop(ht);
        unregisterReceiver(syncDateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try {
            // If the OS restart this service the intent will be null so we saved it in shared data
            if (intent == null) {
                // Restores the values the intent branch saved. If one read throws SharedException,
                // the remaining reads are skipped, and so is the root directory choice below.
                headOfSecond = ManageSharedIntentData.
                        getValueInShared(getClass(), RECORDING_EXTRAS.HEAD_OF_SECOND_KEY_EXTRA, int.class);
                RTSP_URL = ManageSharedIntentData.
                        getValueInShared(getClass(), RECORDING_EXTRAS.RTSP_KEY_EXTRA, String.class);
                PATH = ManageSharedIntentData.
                        getValueInShared(getClass(), RECORDING_EXTRAS.PATH_KEY_EXTRA, String.class);
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class,
                        "RootDirectory", String.class);
                // Restores which root directory the sync process chose: the temp one sets false,
                // the main one sets true, and any other value changes nothing.
                if(rootDirectory.equals(FMSStorageManager.getTempDirectory())){
                    FMSStorageManager.setRootDirectoryName(false);
                }else if(rootDirectory.equals(FMSStorageManager.getMainDirectory())){
                    FMSStorageManager.setRootDirectoryName(true);
                }
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc1.class
                                .getSimpleName(), "onStartCommand", null,
                        "This service has restarted at : " +
                                FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
                extraMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().
                        getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL,
                        "Path:" + PATH, "int.class");
                Log.w(this.getClass().getSimpleName(), extraMessage);
            } else {
                headOfSecond = intent.
                        getIntExtra(RECORDING_EXTRAS.HEAD_OF_SECOND_KEY_EXTRA, 0);
                RTSP_URL = intent.getStringExtra(RECORDING_EXTRAS.RTSP_KEY_EXTRA);
                PATH = intent.getStringExtra(RECORDING_EXTRAS.PATH_KEY_EXTRA);
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().
                        getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL,
                        "Path:" + PATH);
                // Saves the three values so that a later null-intent restart can read them back.
                HashMap<String, ManageSharedIntentData.Pair> values = new HashMap<>();
                //Store it as String in bundle so we must convert it to string and returned it to int
                values.put(RECORDING_EXTRAS.HEAD_OF_SECOND_KEY_EXTRA, new ManageSharedIntentData.Pair(String.valueOf
                        (headOfSecond), int.class));
                values.put(RECORDING_EXTRAS.RTSP_KEY_EXTRA, new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                values.put(RECORDING_EXTRAS.PATH_KEY_EXTRA, new ManageSharedIntentData.Pair(PATH, String.class));
                ManageSharedIntentData.updateSharedData(this.getClass(), values);
                Log.w(this.getClass().getSimpleName(), extraMessage);
            }
        } catch (ManageSharedIntentData.SharedException e) {
            e.printStackTrace();
            String errorRes = "";
            // Maps the failure code to readable text for the log. After a failure the fields keep
            // their earlier values, and the loop below still starts with them.
            switch (e.getMessage()) {
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    errorRes = "No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    errorRes = "No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    errorRes = "Not Supported Type";
                    break;
                default:
                    errorRes = "Unknown Error";
                    break;
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc1.class.getSimpleName(),
                    "onStartCommand", e, errorRes + "." + extraMessage);
        }
        // Each call ends the loop started by the call before, so one loop records with the
        // values of the latest start.
        final int head = headOfSecond;
        // Head and window end are fixed for this loop. isHeadBeforeEnd is false when the window
        // wraps past second 59, as with head 55 and end 5.
        final int endOfSecond = getEndOfSecond(head);
        final boolean isHeadBeforeEnd = head < endOfSecond;
        endRecordingLoop(ht);
        // The single posted Runnable loops until interrupted, so this looper handles nothing else
        // until endRecordingLoop quits it.
        ht = new HandlerThread("ht");
        ht.start();
        Handler handler = new Handler(ht.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The loop ends when endRecordingLoop interrupts it, also in the sleeps below.
                while (!Thread.interrupted()) {
                    try {
                        Calendar currentCalendar = Calendar.getInstance();
                        // The window is matched against the device clock's second, while the file
                        // name uses the time shifted by TIME_DIFFERENCE.
                        int currentSecond = currentCalendar.get(Calendar.SECOND);
                        Log.w("Current Second", Integer.toString(currentSecond));
                        // With head 20 and end 30, second 25 records 5 s and waits 15. Second 40
                        // records nothing and waits 40. Second 20 records 10 s and waits 20, so
                        // each minute then gets one clip starting at second 20.
                        int duration = (getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond));
                        Log.w("Recording duration", Integer.toString(duration));
                        // Durations of 0 and -1 start nothing; the loop only waits. A failed
                        // start other than a busy ffmpeg is logged and the loop waits as well.
                        if (duration > 0)
                            try {
                                // A clip that is still running makes this throw
                                // FFmpegCommandAlreadyRunningException, which passes the inner
                                // catch and reaches the outer one.
                                doCommand(duration);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc1.
                                        class.getSimpleName(), "onStartCommand", e, null);
                            }
                        int waiting = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(waiting));
                        // An interrupt during this sleep reaches the outer catch and ends the
                        // loop.
                        TimeUnit.SECONDS.sleep(waiting);
                    } catch (Exception e) {
                        Log.e("Exception", e.getClass().getName());
                        // A busy ffmpeg is killed and, after a 500 ms pause, the exception is
                        // logged. The next pass then starts at once, without the normal wait, so
                        // the clip is tried again.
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
                        }
                        // Returning ends the Runnable, and with it the loop.
                        if (e instanceof InterruptedException) {
                            return;
                        }
                        if (e instanceof CustomException) {

                        }
                        // Any other exception is logged, and the loop goes straight to its next
                        // pass without sleeping.
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc1.
                                class.getSimpleName(), "onStartCommand", e, null);
                        e.printStackTrace();
                    }
                }
            }
        });
        // The default Service result asks the system to recreate the service after it is killed;
        // that restart arrives with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Publish the command with the corresponding second,path to ffmpeg and execute it
     *
     * @param duration
     * @throws FFmpegCommandAlreadyRunningException
     * @throws CustomException
     */
    private void doCommand(int duration) throws FFmpegCommandAlreadyRunningException, CustomException {
        // An instance is fetched and its binary load started on first use; later clips reuse it.
        if (commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null) {
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", this.getClass().getName());
        }
        // Arguments use the current PATH and RTSP_URL fields with the given duration and this
        // service's source number.
        executeCommand(accumulateFFMPEGArgumets(PATH, duration, RTSP_URL, CAMERA_SOURCE));
    }

    /**
     * Responsible of executing the command
     *
     * @param command
     * @throws FFmpegCommandAlreadyRunningException
     */
    private void executeCommand(String[] command) throws FFmpegCommandAlreadyRunningException {
        // The handler only logs. Start and finish times give the run's length, and a failure
        // message is trimmed by the parent before it is sent to the log.
        commandFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {
            long startTime, endTime;
            String TAG = "FFMPEG";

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
                String correctErrorMessage = getTheWrongMessageOnlyFromFFMPEGFailure(message);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc1.
                                class.getSimpleName(), "executeCommand", null,
                        LogExecutor.getFormatedValuesOfParameters("Recording1ServiceSrc1.OnFailure",
                                correctErrorMessage));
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
