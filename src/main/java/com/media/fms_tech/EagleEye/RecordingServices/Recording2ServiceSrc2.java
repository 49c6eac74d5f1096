/*
 * Runs an Android started service that records an RTSP stream as repeated ffmpeg clips, timed
 * against the second of the current minute. onStartCommand takes the stream URL, output path and
 * head second from the intent and saves them to the shared store. When Android restarts the
 * service with no intent, it reads them back from that store instead. It then starts a loop on a
 * HandlerThread; each pass asks the parent class for a clip duration and a wait, starts ffmpeg
 * through doCommand and executeCommand, and sleeps. Every new start and onDestroy end the loop
 * that came before.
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

public class Recording2ServiceSrc2 extends ParentRecordingServicesManager {
    /**
     * Passed as the last argument to the parent's ffmpeg argument builder with every clip.
     */
    final int CAMERA_SOURCE =2;

    private String RTSP_URL, PATH;
    /**
     * Stays -1 only if neither branch of onStartCommand manages to assign it, for example when the
     * shared store lacks the key on a restart.
     */
    private int headOfSecond = -1;

    /**
     * Created lazily by doCommand and reused for every clip; the loop's catch kills its running
     * process when ffmpeg reports it is still busy.
     */
    private FFmpeg commandFFmpeg = null;
    private SyncDateProcess2 syncDateProcess;
    /**
     * Looper thread of the current recording loop; it is replaced on each onStartCommand and ended
     * in onDestroy.
     */
    private HandlerThread ht;
    public Recording2ServiceSrc2() {
        super();

    }
    @Override
    public void onCreate() {
        // The receiver is registered before super.onCreate, so it is already listening when the
        // parent's setup runs, and unregistered in onDestroy.
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess, new IntentFilter(SYNC_DATE_ACTION));
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // The loop is ended before the receiver is unregistered and before the parent tears down.
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording2ServiceSrc2.class.getSimpleName(), "onStartCommand", null, "OS killed the service at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
        endRecordingLoop(ht);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try {
            if(intent==null){   //Recording Service was suddenly killed and restarted. Retriving System Important Data
                // These keys are the ones the else branch writes under this class. A failing read
                // throws SharedException, which skips the remaining reads, so later fields keep
                // their previous values.
                this.headOfSecond = ManageSharedIntentData.getValueInShared(this.getClass(),"HeadOfSecond",int.class);
                this.RTSP_URL = ManageSharedIntentData.getValueInShared(this.getClass(),"RTSP",String.class);
                this.PATH = ManageSharedIntentData.getValueInShared(this.getClass(),"Path", String.class);
                // The root directory is read under SyncDateProcess1's key rather than this class's
                // key. A value matching neither the temp nor the main directory leaves the storage
                // manager's setting unchanged.
                final String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class, "RootDirectory", String.class);
                if(rootDirectory.equals(FMSStorageManager.getTempDirectory()))
                    FMSStorageManager.setRootDirectoryName(false);
                else if(rootDirectory.equals(FMSStorageManager.getMainDirectory()))
                    FMSStorageManager.setRootDirectoryName(true);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording2ServiceSrc2.class.getSimpleName(), "onStartCommand", null, "This service has restarted at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
                extraMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", this.getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH, "int.class");
                Log.w(this.getClass().getSimpleName(), extraMessage);
            }else {
                // A missing extra gives head second 0.
                this.headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                this.RTSP_URL = intent.getStringExtra("RTSP");
                this.PATH = intent.getStringExtra("Path");
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", this.getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:" + PATH);


                HashMap<String, ManageSharedIntentData.Pair> updatableData = new HashMap<>();

                // The head second is stored as text tagged with int.class, so a later
                // getValueInShared with int.class can read it back as a number.
                updatableData.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond), int.class));
                updatableData.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                updatableData.put("Path", new ManageSharedIntentData.Pair(PATH, String.class));
                ManageSharedIntentData.updateSharedData(Recording2ServiceSrc2.this.getClass(), updatableData);
                Log.w(this.getClass().getSimpleName(), extraMessage);
            }
        } catch (ManageSharedIntentData.SharedException e) {
            e.printStackTrace();
            String mainError = "Unknown Error";
            // Maps the store's state constant to a readable label; any other message keeps
            // "Unknown Error".
            switch (e.getMessage()){
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    mainError="No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    mainError="No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    mainError="Not Supported Type";
                    break;
            }
            // extraMessage is still empty if a read in the restart branch failed, because it is
            // formatted only after all reads. In the intent branch it already holds the values,
            // since it is built before updateSharedData.
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc2.class.getSimpleName(), "onStartCommand", e ,
                    mainError +"." + extraMessage);
        }
        // Copied into finals for the runnable, which keeps these values even if a later start
        // changes the fields.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        // False when endOfSecond is not above head, e.g. head 50 and end 10; both helpers are told
        // which case applies.
        final boolean isHeadBeforeEnd = head<endOfSecond;

        // The loop sleeps between recordings, so it runs on its own looper thread instead of the
        // main thread. The loop of the start before is ended first, so one loop runs at a time.
        endRecordingLoop(ht);
        // Each start makes a new thread, so the posted runnable below is the only work its looper
        // ever runs.
        ht = new HandlerThread("ht");
        ht.start();
        new Handler(ht.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Thread.interrupted checks and clears the flag on each pass. An interrupt that
                // arrives during the sleep surfaces as InterruptedException in the catch instead,
                // which ends the loop.
                while (!Thread.interrupted())
                    try {
                        // Second of the minute, 0 to 59, from the device clock at the top of each
                        // pass.
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second", Integer.toString(currentSecond));

                        int duration = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Recording duration", Integer.toString(duration));
                        // A duration of 0 or less means no recording is started for this second.
                        // A failed start other than a busy ffmpeg is logged, then waited as well.
                        if (duration > 0)
                            try {
                                // Returns once ffmpeg has started, so the clip records while this
                                // thread sleeps.
                                doCommand(duration);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc2.class.getSimpleName(), "onStartCommand", e, null);
                            }

                        // Uses the same currentSecond as the duration; the clock is not read again
                        // after ffmpeg starts.
                        int waitSeconds = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(waitSeconds));
                        TimeUnit.SECONDS.sleep(waitSeconds);
                    } catch (Exception e) {
                        Log.e("Exception", e.getClass().getName());
                        // A busy ffmpeg escapes the inner catch and lands here. The running
                        // process is killed, the thread pauses 500 ms, and this pass skips its
                        // wait, so the next pass tries again at once.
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
                                // An interrupt during the pause ends the loop like one during the
                                // main sleep.
                                return;
                            }
                        } else if (e instanceof InterruptedException) {
                            return;
                        } else if (e instanceof CustomException) {

                        }
                        // Every exception except an interrupt is logged here, and the loop goes
                        // straight on to the next pass without the wait.
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc2.class.getSimpleName(), "onStartCommand", e, null);
                        e.printStackTrace();
                    }
            }
        });
        // The parent's return value decides how Android restarts the service; a restart that
        // delivers a null intent takes the restore branch above.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }
    private void doCommand(int duration) throws FFmpegCommandAlreadyRunningException, CustomException {
        // Loads the binary when there is no instance yet or its load task is null, passing the old
        // instance to the parent's loader.
        if (commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null) {
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", this.getClass().getName());
        }
        // Builds the arguments from the output path, the clip duration, the stream URL and this
        // service's camera source.
        executeCommand(accumulateFFMPEGArgumets(PATH, duration, RTSP_URL, CAMERA_SOURCE));
    }

    private void executeCommand(String[] commandArgs) throws FFmpegCommandAlreadyRunningException{
        // execute starts ffmpeg asynchronously and reports through this handler; it throws
        // FFmpegCommandAlreadyRunningException while an earlier command still runs.
        commandFFmpeg.execute(commandArgs, new FFmpegExecuteResponseHandler() {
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
                // The raw output is logged at debug level first, then narrowed to its failure part
                // before the error log.
                message = getTheWrongMessageOnlyFromFFMPEGFailure(message);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording2ServiceSrc2.class.getSimpleName(), "executeCommand", null ,
                        LogExecutor.getFormatedValuesOfParameters("Recording2ServiceSrc2.OnFailure",message));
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
                // Wall-clock run time of this clip: a start at 1000 ms and a finish at 61000 ms
                // give 60000.
                long diff = (endTime - startTime);
                Log.d(TAG, "Time difference : " + Long.toString(diff));
            }
        });
    }
}
