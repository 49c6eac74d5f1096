/*
 * Records one camera's RTSP stream in repeated FFmpeg runs from a started service. Each start
 * command takes the head second, stream URL and output path from the intent and saves them in
 * shared data; when the OS restarts the service with a null intent, it reads them back from there
 * instead. It then ends any earlier loop thread and starts a new HandlerThread. Each pass of that
 * loop asks the parent for a recording duration and a wait based on the current second, runs
 * doCommand and sleeps. doCommand loads the FFmpeg binary when needed and hands the built
 * arguments to executeCommand, whose callbacks only log.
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

/** This service records the RTSP stream of one camera source with FFmpeg **/
public class Recording1ServiceSrc6 extends ParentRecordingServicesManager {

    /**
     * Starts at -1 on a new instance. A new intent without the extra sets 0, and a failed
     * shared-data read leaves whatever value it held before.
     */
    private int headOfSecond = -1;  // Head of second
    /**
     * Both are read by doCommand on the loop thread and are null when neither the intent nor
     * shared data supplied them.
     */
    private String RTSP_URL, PATH;  // Camera Path
    /**
     * Created lazily by doCommand and kept across passes, so the loop's catch block can kill a
     * process that is still busy.
     */
    private FFmpeg commandFFmpeg = null;

    /** The camera source of this recording service, passed to the FFmpeg arguments **/
    final int CAMERA_SOURCE = 32;
    /**
     * Created and registered in onCreate and unregistered in onDestroy; it listens for the
     * parent's SYNC_DATE_ACTION broadcast.
     */
    private SyncDateProcess2 syncDateProcess;
    /**
     * Holds the current loop thread. It is replaced on each start command and ended in onDestroy
     * through endRecordingLoop.
     */
    private HandlerThread handlerThread;

    @Override
    public void onCreate() {
        // This registration is undone in onDestroy; the two must stay paired, because
        // unregisterReceiver throws for a receiver that is not registered.
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess, new IntentFilter(SYNC_DATE_ACTION));
        Log.w("onCreate","Here");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc6.class.getSimpleName(),
                "onStartCommand", null, "OS killed the service at : " +
                        FMSDate.getFormattedStringDate(new Date(),"yyyyMMddHHmmss"));
        // The loop thread is ended first, then the receiver is removed, and the parent tears down
        // last.
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // In the restart branch this is set only after every read succeeds, so a read failure logs
        // an empty summary. In the new-call branch it is set before updateSharedData, so a save
        // failure logs the values.
        String extraMessage = "";
        try {
            if (intent == null) {
                /** Used in case the OS killed the service **/

                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(), "Path", String.class);
                // The root directory is kept in SyncDateProcess1's shared data, not this class's.
                // The temp directory sets false and the main directory sets true; any other value
                // leaves the storage setting as it was.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class,
                        "RootDirectory",String.class);
                if (rootDirectory.equals(FMSStorageManager.getTempDirectory()))
                    FMSStorageManager.setRootDirectoryName(false);
                else if (rootDirectory.equals(FMSStorageManager.getMainDirectory()))
                    FMSStorageManager.setRootDirectoryName(true);

                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Recording1ServiceSrc6.class.getSimpleName(),
                        "onStartCommand", null, "This service has restarted at : " +
                                FMSDate.getFormattedStringDate(new Date(),"yyyyMMddHHmmss"));
                extraMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", this.getClass().getSimpleName(),
                            "HeadOfSecond:" + headOfSecond, "RTSP:"+RTSP_URL, "Path:" + PATH, "int.class");
                Log.w(this.getClass().getSimpleName(),extraMessage);
            } else {
                /** Used in case a new call of service **/

                headOfSecond = intent.getIntExtra("HeadOfSecond",0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", this.getClass().getSimpleName(),
                                            "HeadOfSecond:" + headOfSecond, "RTSP:"+RTSP_URL, "Path:" + PATH);

                // Each value is saved as a string tagged with its type, under the same keys and
                // types the restart branch reads back, so both branches must change together.
                HashMap<String, ManageSharedIntentData.Pair> hash = new HashMap<String, ManageSharedIntentData.Pair>(3);
                hash.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond),int.class));
                hash.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL,String.class));
                hash.put("Path", new ManageSharedIntentData.Pair(PATH,String.class));
                ManageSharedIntentData.updateSharedData(getClass(),hash);
                Log.w(this.getClass().getSimpleName(),extraMessage);
            }
        }catch(ManageSharedIntentData.SharedException e){
            e.printStackTrace();
            String errorType;
            // The exception message carries one of the StatesOfShared codes. After logging, the
            // method still starts the loop with whatever field values are set.
            switch (e.getMessage()){
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    errorType = "No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    errorType = "No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    errorType = "Not Supported Type";
                    break;
                default:
                    errorType = "Unknown Error";
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,Recording1ServiceSrc6.class.getSimpleName(),
                    "onStartCommand", e,
                    errorType+"."+extraMessage);
        }
        // Copied into finals so the Runnable keeps fixed values even if a later start command
        // changes the fields.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        final boolean isHeadBeforeEnd = head < endOfSecond;

        // A new thread is made on every start command, after the one of the start before is
        // ended. Its single runnable loops until the thread is interrupted, so this looper never
        // handles another message.
        endRecordingLoop(handlerThread);
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        new android.os.Handler(handlerThread.getLooper()).post(new Runnable() {
            public void run() {

                // Thread.interrupted clears the flag as it checks it. An interrupt between passes
                // ends the loop here, while one during a sleep surfaces as an InterruptedException
                // in the outer catch.
                while (!Thread.interrupted()) try {

                    // The wall-clock second, 0 to 59, is read fresh on each pass and passed to
                    // both parent calls.
                    int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                    Log.w("Current Second", Integer.toString(currentSecond));

                    // head, endOfSecond and the flag stay as computed for this start.
                    int durationOfRecording = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond,currentSecond);
                    Log.w("Recording duration", Integer.toString(durationOfRecording));
                    // A zero or negative duration skips recording on this pass but still waits,
                    // and so does a failed start other than a busy ffmpeg, which is logged.
                    if(durationOfRecording > 0)try {
                        // A busy FFmpeg throws FFmpegCommandAlreadyRunningException, which this
                        // inner catch does not take. It reaches the outer catch instead, and the
                        // regular wait is skipped for that pass.
                        doCommand(durationOfRecording);
                    } catch (CustomException | RuntimeException e) {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,
                                Recording1ServiceSrc6.class.getSimpleName(),"onStartCommand",e,null);
                    }

                    int waitingDuration = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                    Log.w("Waiting duration", Integer.toString(waitingDuration));
                    // The wait is counted in whole seconds. An interrupt during it throws
                    // InterruptedException, which the outer catch turns into a return.
                    TimeUnit.SECONDS.sleep(waitingDuration);

                } catch (Exception e) {
                    Log.e("Exception", e.getClass().getName());
                    // For a busy process, the running one is killed and the loop pauses 500 ms. It
                    // then goes to the next pass without the regular wait. A failed kill is only
                    // printed.
                    if (e instanceof FFmpegCommandAlreadyRunningException) {
                        try {
                            commandFFmpeg.killProcess();
                        } catch (NoSuchFieldException e2) {
                            e2.printStackTrace();
                        } catch (IllegalAccessException e2) {
                            e2.printStackTrace();
                        }
                        try {
                            TimeUnit.MILLISECONDS.sleep(500);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            // An interrupt during the pause ends the loop without logging.
                            return;
                        }
                    } else if (e instanceof CustomException) {

                    } else if (e instanceof InterruptedException) {
                        return;
                    }
                    // Every caught exception but an interrupt, which ends the loop, is logged,
                    // including the ones handled above.
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,
                            Recording1ServiceSrc6.class.getSimpleName(),"onStartCommand",e,null);
                    e.printStackTrace();
                }

            }
        });

        // The parent's return value sets the restart mode, which decides whether the null-intent
        // branch above is ever reached.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Execute FFMPEG Commands **/
    private void doCommand(int recDuration) throws FFmpegCommandAlreadyRunningException, CustomException {
        if (commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null) {
            // Loading repeats whenever the instance or its load task is missing. The current
            // instance, possibly null, is passed to the parent's loader.
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(),commandFFmpeg);
            Log.w("Loaded now from :",this.getClass().getName());
        }
        // The arguments are rebuilt on each run from this pass's duration and the current PATH and
        // RTSP_URL fields.
        String[] lineEdit = accumulateFFMPEGArgumets(PATH, recDuration, RTSP_URL, CAMERA_SOURCE);
        executeCommand(lineEdit);
    }

    private void executeCommand(String[] commandText)throws FFmpegCommandAlreadyRunningException {
        // Each run gets its own handler object, so startTime and endTime belong to that run. The
        // callbacks only log; nothing feeds back into the loop.
        commandFFmpeg.execute(commandText, new FFmpegExecuteResponseHandler() {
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
                // The parent's filter keeps only the error part of FFmpeg's failure output for the
                // log message.
                String logErrorParataried =
                        getTheWrongMessageOnlyFromFFMPEGFailure(message);
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc6.class.getSimpleName(),
                        "executeCommand",null,
                        LogExecutor.getFormatedValuesOfParameters("Recording1ServiceSrc6.OnFailure",
                                logErrorParataried));
            }

            @Override
            public void onStart() {
                startTime = System.currentTimeMillis();
                Log.d(TAG, "started at :" + startTime );
            }

            @Override
            public void onFinish() {
                endTime = System.currentTimeMillis();
                Log.d(TAG, "finised : " + endTime);
                // Elapsed run time in milliseconds; for example, a start of 1000 and an end of
                // 61000 log 60000.
                Log.d(TAG, "Time difference : "+Long.toString(endTime-startTime));
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null;
    }
}
