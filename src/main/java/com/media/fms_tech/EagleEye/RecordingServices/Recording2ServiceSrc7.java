/*
 * Records an RTSP stream on a schedule inside a background service. A start command with an intent
 * saves the head second, stream address and output path to shared data; a restart without one
 * reads them and the root directory back. The values then drive a loop on a fresh HandlerThread,
 * replacing any earlier loop, that reads the current second each round, asks the parent for a
 * recording duration and a waiting time, runs an ffmpeg command through doCommand and
 * executeCommand, and sleeps. onCreate registers a SyncDateProcess2 receiver, and onDestroy ends
 * the loop and unregisters it.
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

/* Service to handle recording.
* The system might kill the app at anywhere at anytime, so the recording settings are kept in shared data
* and read back when the system restarts this service.
 */

public class Recording2ServiceSrc7 extends ParentRecordingServicesManager {

    /**
     * Start second of the recording window; -1 until a start command sets it, and 0 if the intent
     * lacks the extra.
     */
    private int headOfSecond = -1;
    /**
     * Stream address and output path used to build each ffmpeg command; null while unset or when
     * the intent has no such extra.
     */
    private String RTSP_URL, PATH;

    /**
     * Built on first use in doCommand and kept across rounds; the loop's catch block kills its
     * running command when execute reports it is busy.
     */
    private FFmpeg commandFFmpeg = null ;
    /**
     * Held so onDestroy unregisters exactly the instance registered in onCreate.
     */
    private SyncDateProcess2 syncDateProcess2 ;
    /**
     * Thread that runs the recording loop; null before the first start command, then replaced on
     * each new one.
     */
    private HandlerThread handlerThread ;

    /**
     * Given unchanged as the last argument to accumulateFFMPEGArgumets for every command of this
     * service.
     */
    final int CAMERA_SOURCE = 64;


    @Override
    public void onCreate() {
        // Registered before super.onCreate(), once per service instance, and unregistered in
        // onDestroy.
        syncDateProcess2 = new SyncDateProcess2();
        registerReceiver(syncDateProcess2, new IntentFilter(SYNC_DATE_ACTION));

        Log.w("onCreate", "Here");
        super.onCreate();

    }

    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(
                LogExecutor.LogTypes.INFO,
                Recording2ServiceSrc7.class.getSimpleName(),
                "onStartCommand",
                null,
                "OS killed the service at : "+FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss")

        );

        // The current thread is handed over even if it is null, which is the case when
        // onStartCommand never ran.
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess2);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // With null returned, clients cannot bind and can only start the service.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /* Values come from the intent, or, when the service is restarted without an intent,
        *   from the shared data stored on the previous start. */

        String extraMessage = "";

        try {

            if (intent == null) {
                // A failed read throws SharedException straight to the catch block, so the fields
                // after it keep their previous values, -1 and null on a fresh restart.
                headOfSecond = ManageSharedIntentData.getValueInShared(this.getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(this.getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(this.getClass(), "Path", String.class);

                // This value comes from the shared data of SyncDateProcess1. A directory that
                // matches neither known root leaves FMSStorageManager as it was.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class, "RootDirectory", String.class);

                if(rootDirectory.equals(FMSStorageManager.getTempDirectory())){
                    FMSStorageManager.setRootDirectoryName(false);
                }
                else if(rootDirectory.equals(FMSStorageManager.getMainDirectory())){
                    FMSStorageManager.setRootDirectoryName(true);
                }

                LogExecutor.sendLogMessage(
                        LogExecutor.LogTypes.INFO,
                        Recording2ServiceSrc7.class.getSimpleName(),
                        "onStartCommand",
                        null,
                        "This service has restarted at : "+FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));


                extraMessage = LogExecutor.getFormatedValuesOfParameters(
                        "getValueInShared",
                        getClass().getSimpleName(),
                        "HeadOfSecond:"+headOfSecond,
                        "RTSP:"+RTSP_URL,
                        "Path:"+PATH,
                        "int.class"
                );

                Log.w(getClass().getSimpleName(), extraMessage);

            } else {
                // A missing HeadOfSecond extra gives 0 here, not the field's initial -1.
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");


                extraMessage =    LogExecutor.getFormatedValuesOfParameters(
                        "updateSharedData",
                        getClass().getSimpleName(),
                        "HeadOfSecond:"+headOfSecond,
                        "RTSP:"+RTSP_URL,
                        "Path:"+PATH
                );


                // These keys are the same ones the null-intent branch reads. Storing them here is
                // what allows a restart without an intent to resume with these settings.
                HashMap<String, ManageSharedIntentData.Pair> valuesSharedHashMap = new HashMap<>();

                // The head second is saved as a string tagged int.class, matching the type used
                // when it is read back.
                valuesSharedHashMap.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond), int.class));
                valuesSharedHashMap.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                valuesSharedHashMap.put("Path", new ManageSharedIntentData.Pair(PATH, String.class));

                ManageSharedIntentData.updateSharedData(getClass(), valuesSharedHashMap);

                Log.w(getClass().getSimpleName(), extraMessage);
            }
        } catch (ManageSharedIntentData.SharedException e) {
            e.printStackTrace();

            String exceptionCode = e.getMessage();
            String errorMsg = "";

            // The code is the SharedException message. Any other code, including "3", is logged as
            // unknown. extraMessage is still empty if the failure came before it was built.
            switch (exceptionCode){
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    errorMsg = "No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    errorMsg = "No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    errorMsg = "Not Supported Type";
                    break;
                default:
                    errorMsg = "Unknown Error";
                    break;
            }

            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    Recording2ServiceSrc7.class.getSimpleName(),
                    "onStartCommand",
                    e,
                    errorMsg+"."+extraMessage
            );
        }

        // Final copies are needed because the anonymous Runnable cannot capture mutable fields as
        // locals, and they keep the running loop's window fixed. For example, with head 20 and
        // getEndOfSecond returning 50, isHeadBeforeEnd is true; if it returned 10, it would be
        // false.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        final boolean isHeadBeforeEnd = head < endOfSecond;

        // Every call to onStartCommand ends the loop of the call before and starts a new thread
        // with its own loop.
        endRecordingLoop(handlerThread);
        handlerThread = new HandlerThread("ht");
        // The thread is started first, since getLooper needs a running thread to return its
        // looper.
        handlerThread.start();

        // Posting to a handler on the new thread's looper runs the loop on that thread, off the
        // main thread.
        new Handler(handlerThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Records and waits in turns until the thread is interrupted.
                while (!Thread.interrupted()) {
                    try {
                        Calendar calendar = Calendar.getInstance();
                        // The second within the minute, 0 to 59, is read once and reused for both
                        // the duration and the wait of this round.
                        int currentSecond = calendar.get(Calendar.SECOND);

                        Log.w("Current Second", Integer.toString(currentSecond));

                        int durationOfSecond = getTheAppropriateDuration(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Recording duration", Integer.toString(durationOfSecond));

                        // A duration of 0 or less skips recording for this round, but the wait
                        // below still runs. So it does after a failed start other than a busy
                        // ffmpeg, which is logged.
                        if (durationOfSecond > 0) {
                            try {
                                // A busy ffmpeg throws FFmpegCommandAlreadyRunningException, which
                                // skips this catch and the wait and goes to the outer catch.
                                doCommand(durationOfSecond);
                            } catch (CustomException | RuntimeException e) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,
                                        Recording2ServiceSrc7.class.getSimpleName(), "onStartCommand", e, null);
                            }

                        }

                        // The wait uses the currentSecond read at the top of the round, so the
                        // time taken to start the command is not subtracted.
                        int waitingOfSecond = getTheAppropriateWaiting(isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration", Integer.toString(waitingOfSecond));

                        // If the loop is interrupted while sleeping, InterruptedException is
                        // thrown and the outer catch returns, ending the loop.
                        TimeUnit.SECONDS.sleep(waitingOfSecond);

                    } catch (Exception e) {
                        Log.e("Exception", e.getClass().getName());

                        // The running command is killed and the loop pauses 500 ms. After logging,
                        // it begins the next round at once, without the normal wait.
                        if (e instanceof FFmpegCommandAlreadyRunningException) {
                            try {
                                commandFFmpeg.killProcess();
                            } catch (NoSuchFieldException noSuchFieldException) {
                                noSuchFieldException.printStackTrace();
                            } catch (IllegalAccessException illegalAccessException) {
                                illegalAccessException.printStackTrace();
                            }

                            try {
                                TimeUnit.MILLISECONDS.sleep(500);
                            } catch (InterruptedException interruptedException) {
                                interruptedException.printStackTrace();
                                // Being interrupted during the 500 ms pause also ends the loop.
                                return;
                            }
                        } else if (e instanceof InterruptedException) {
                            // The loop returns here without logging, so an interrupt acts as the
                            // normal way to stop.
                            return;
                        } else if (e instanceof CustomException) {
                        }

                        // Every other exception, and the busy-ffmpeg case after its kill, is
                        // logged here, and the loop carries on.
                        LogExecutor.sendLogMessage(
                                LogExecutor.LogTypes.ERROR,
                                Recording2ServiceSrc7.class.getSimpleName(),
                                "onStartCommand",
                                e,
                                null
                        );

                        e.printStackTrace();
                    }

                }
            }
        });

        return super.onStartCommand(intent, flags, startId);
    }

    private void doCommand(int recordingTimeS)
            throws FFmpegCommandAlreadyRunningException, CustomException {

        // Load the FFmpeg binary if the object hasn't been created or its library hasn't been loaded yet.
        if(commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null){
            // The loader receives the current object, possibly null, and its result replaces the
            // field.
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", this.getClass().getName());
        }


        // The command is rebuilt every round from the current PATH and RTSP_URL fields, not from
        // the captured locals.
        String [] cmd = accumulateFFMPEGArgumets(PATH, recordingTimeS, RTSP_URL, CAMERA_SOURCE);

        executeCommand(cmd) ;
    }

    private void executeCommand(String [] cmd) throws FFmpegCommandAlreadyRunningException {
        // A fresh handler per command keeps startTime and endTime tied to a single run.
        FFmpegExecuteResponseHandler response = new FFmpegExecuteResponseHandler() {

            String TAG = "FFMPEG" ;
            long startTime,endTime ;
            @Override
            public void onSuccess(String message) {
                Log.d(TAG,"success");
            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG,message);
            }

            @Override
            public void onFailure(String message) {
                Log.d(TAG,message);

                // The full message goes to the debug log, but only the part returned by the parent
                // helper goes to the error log.
                String wrongError = getTheWrongMessageOnlyFromFFMPEGFailure(message);

                LogExecutor.sendLogMessage(
                        LogExecutor.LogTypes.ERROR,
                        Recording2ServiceSrc7.class.getSimpleName(),
                        "executeCommand",
                        null,
                        LogExecutor.getFormatedValuesOfParameters(
                                "Recording2ServiceSrc7.OnFailure",
                                wrongError
                        )
                );
            }

            @Override
            public void onStart() {
                startTime = System.currentTimeMillis();
                Log.d(TAG,"started at :"+startTime);
            }

            @Override
            public void onFinish() {
                endTime = System.currentTimeMillis();
                Log.d(TAG,"finised : "+endTime);
                // This is the run time in milliseconds between this handler's onStart and onFinish
                // callbacks.
                Log.d(TAG,"Time difference : "+Long.toString(endTime - startTime));
            }
        };

        // When an earlier command is still running, this throws
        // FFmpegCommandAlreadyRunningException up to the loop, which kills that command.
        commandFFmpeg.execute(cmd,response) ;
    }
}
