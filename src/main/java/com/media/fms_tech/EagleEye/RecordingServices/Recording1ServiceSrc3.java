/*
 * Repeatedly records an RTSP stream with ffmpeg inside a started Android service, relying on
 * ParentRecordingServicesManager for timing, argument building and loop teardown. Each start
 * command reads the head second, URL and path from its intent and persists them, or restores them
 * from shared data when the system redelivers a null intent. Any previous loop is ended, then a
 * new HandlerThread runs a loop that samples the current second, starts a recording of the
 * computed length and sleeps the computed wait. A single FFmpeg instance is shared by all passes.
 * onDestroy stops the loop and releases the receiver registered in onCreate.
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

public class Recording1ServiceSrc3 extends ParentRecordingServicesManager {
    /**
     * Start second of the recording window; -1 until set from an intent or from saved data, then
     * frozen into a local for the loop of each start command.
     */
    private int headOfSecond = -1;
    /**
     * Source stream and, below, destination path given to accumulateFFMPEGArgumets each pass; null
     * when the intent lacked the extra and nothing was restored.
     */
    private String RTSP_URL;
    private String PATH;
    /**
     * Loaded on first use in doCommand and kept for later passes; the loop's busy handler calls
     * killProcess on it.
     */
    private FFmpeg commandFFmpeg = null;
    /**
     * Handed to accumulateFFMPEGArgumets alongside path, duration and URL for each recording.
     */
    final int CAMERA_SOURCE = 4;
    private SyncDateProcess2 syncDateProcess;
    /**
     * Current loop thread; endRecordingLoop receives it before each replacement and once more in
     * onDestroy.
     */
    private HandlerThread handlerThread;
    public Recording1ServiceSrc3() {
        super();
    }
    /**
     * The date-sync receiver is registered on every creation, including when the system recreates
     * the service, and unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        // Kept in a field because unregisterReceiver in onDestroy needs this exact instance.
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess,new IntentFilter(SYNC_DATE_ACTION));
        Log.w("onCreate","Here");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused by returning null; only start commands drive the service.
        return null;
    }

    @Override
    public void onDestroy() {
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "onStartCommand", null, "OS killed the service at : "+FMSDate.getFormattedStringDate(new Date(),"yyyyMMddHHmmss"));
        // The loop thread goes to endRecordingLoop first, then the receiver from onCreate is
        // released, then super runs.
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try{
            // A null intent is what Android delivers when it recreates the service after its
            // process was killed, so the previous values come from shared data kept under this
            // class.
            if(intent == null) {
                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(),"Path",String.class);
                // Looked up under SyncDateProcess1's data; when it equals neither the temp nor the
                // main directory, the storage manager keeps its current choice.
                String rootDirectory = ManageSharedIntentData.getValueInShared(SyncDateProcess1.class,"RootDirectory",String.class);

                //return back the chosen Storage Directory
                if(rootDirectory.equals(FMSStorageManager.getTempDirectory()))
                    FMSStorageManager.setRootDirectoryName(false);
                else if(rootDirectory.equals(FMSStorageManager.getMainDirectory()))
                    FMSStorageManager.setRootDirectoryName(true);


                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "onStartCommand", null, "This service has restarted at : " + FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss"));
                extraMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL , "Path:" + PATH,"int.class");
                Log.w(getClass().getSimpleName(), extraMessage);
            }
            else {
                // Without a HeadOfSecond extra the head becomes 0, the first second of the minute.
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");

                // Assigned before saving, so a failure in updateSharedData is logged together with
                // these values.
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:"+PATH);

                HashMap<String, ManageSharedIntentData.Pair> key_value = new HashMap<>();
                // Values are saved as strings tagged with their type, which is why the head is
                // converted with String.valueOf and restored above as int.class.
                key_value.put("HeadOfSecond", new ManageSharedIntentData.Pair(String.valueOf(headOfSecond), int.class));
                key_value.put("RTSP", new ManageSharedIntentData.Pair(RTSP_URL, String.class));
                key_value.put("Path",new ManageSharedIntentData.Pair(PATH,String.class));
                ManageSharedIntentData.updateSharedData(getClass(), key_value);
                Log.w(getClass().getSimpleName(), extraMessage);
            }
        }
        catch(ManageSharedIntentData.SharedException ex){
            ex.printStackTrace();
            String exceptionMessage = "";
            // After any of these failures the fields still hold their earlier values, -1 for an
            // unset head, and the loop is started with them anyway.
            switch (ex.getMessage()){
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND: exceptionMessage = "No Shared Found"; break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND: exceptionMessage = "No Key In Shared Found"; break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE: exceptionMessage = "Not Supported Type"; break;
                default: exceptionMessage = "Unknown Error"; break;
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,getClass().getSimpleName(),"onStartCommand", ex,exceptionMessage+"."+ extraMessage);
        }

        // Captured as finals so a later start command changing the fields has no effect on a loop
        // that is already running.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        // For example, head 10 and end 40 give true; head 55 and end 25 give false, and the flag
        // goes with both seconds to the duration and waiting helpers.
        final boolean isHeadBeforeEnd = head < endOfSecond; //at start of minute - end of minute

        // Each start command ends the loop of the one before, then starts its own thread and loop.
        endRecordingLoop(handlerThread);
        // The posted Runnable holds this thread's looper for the whole life of its loop.
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // One pass records, then waits for the next window. Any exception is caught per
                // pass, so the loop keeps running until endRecordingLoop interrupts it.
                while (!Thread.interrupted()) {
                    try {
                        // Read once per pass so duration and wait come from the same moment.
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second",Integer.toString(currentSecond));
                        int recordingDuration = getTheAppropriateDuration( isHeadBeforeEnd, head, endOfSecond,  currentSecond);
                        Log.w("Recording duration",Integer.toString(recordingDuration));
                        // Nothing is recorded when the duration is zero or less; the pass only
                        // waits. A failed start other than a busy ffmpeg is logged, then waited.
                        if(recordingDuration > 0)
                            try {
                                doCommand(recordingDuration);
                            } catch (CustomException | RuntimeException ex) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,Recording1ServiceSrc3.class.getSimpleName(), "onStartCommand", ex, null);
                            }
                        // Derived from the second read at the top of the pass, not from the moment
                        // doCommand returned.
                        int waitingDuration = getTheAppropriateWaiting( isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration",Integer.toString(waitingDuration));
                        // If endRecordingLoop interrupts this sleep, InterruptedException reaches
                        // the catch below and the loop returns.
                        TimeUnit.SECONDS.sleep(waitingDuration);

                    } catch (final Exception e) {
                        Log.e("Exception",e.getClass().getName());
                        // A busy ffmpeg escapes the inner catch and ends up here, skipping the
                        // normal wait: the process is killed, the thread pauses 500 ms, the error
                        // is logged and a new pass starts at once.
                        if (e instanceof FFmpegCommandAlreadyRunningException) {
                            try {
                                // Either reflective exception killProcess declares is only
                                // printed; the pause happens regardless.
                                commandFFmpeg.killProcess();
                            } catch (NoSuchFieldException error) {
                                error.printStackTrace();
                            } catch (IllegalAccessException error) {
                                error.printStackTrace();
                            }
                            try{
                                TimeUnit.MILLISECONDS.sleep(500);
                            }catch(InterruptedException ex){
                                ex.printStackTrace();
                                // Being interrupted during the pause ends the loop the same way as
                                // during the regular sleep.
                                return;
                            }
                        } else if(e instanceof InterruptedException){
                            return;
                        }
                        else if(e instanceof CustomException){
                        }

                        // Anything that did not return, including the busy case, is logged and the
                        // next pass follows.
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,Recording1ServiceSrc3.class.getSimpleName(), "onStartCommand", e, null);
                        e.printStackTrace();

                    }
                }
            }
        });

        // The parent's return value decides how the system restarts this service after a kill.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     *
     * @param totalTime total time required for recording with the final file length
     * @throws FFmpegCommandAlreadyRunningException
     * @throws CustomException
     */
    private void doCommand(int totalTime)throws FFmpegCommandAlreadyRunningException, CustomException {
        //Load FFMPEG library for the first time
        if (commandFFmpeg == null || commandFFmpeg.getFfmpegLoadLibraryAsyncTask() == null) {
            // Runs when the field is null or its load task reference is null; the loaded instance
            // replaces the field for later passes.
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", this.getClass().getName());
        }
        //accumulate the commands
        String[] command = accumulateFFMPEGArgumets(PATH, totalTime,RTSP_URL,CAMERA_SOURCE);

        // If an earlier command is still running this throws FFmpegCommandAlreadyRunningException,
        // handled by the loop's outer catch.
        executeCommand(command);
    }
    /**
     * Passes the arguments to the shared FFmpeg instance with a new response handler for each
     * command; every callback only logs.
     */
    private void executeCommand(String[] command) throws FFmpegCommandAlreadyRunningException {
            // run ffmpeg command
            commandFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                String TAG = "FFMPEG";
                // Fields of this handler instance, so timings of different commands never mix.
                long startTime , endTime;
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
                    // Raw output is logged before getTheWrongMessageOnlyFromFFMPEGFailure reduces
                    // it for the error report.
                    message = getTheWrongMessageOnlyFromFFMPEGFailure(message);

                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc3.class.getSimpleName(), "executeCommand", null, LogExecutor.getFormatedValuesOfParameters("Recording1ServiceSrc3.OnFailure", message));

                }

                @Override
                public void onStart() {
                    Log.d(TAG,"started at :" + (startTime = System.currentTimeMillis()));
                }

                @Override
                public void onFinish() {
                    Log.d(TAG,"finised : " + (endTime = System.currentTimeMillis()));

                    // For example, onStart at 2000 ms and onFinish at 32000 ms give a logged
                    // difference of 30000.
                    long differenceTime = endTime - startTime;
                    Log.d(TAG,"Time difference : " + Long.toString(differenceTime));

                }
            });
        }

}
