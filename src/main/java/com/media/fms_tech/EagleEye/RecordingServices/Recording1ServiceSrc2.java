/*
 * Records an RTSP stream in repeated ffmpeg runs as a started Android service, using the timing
 * and command helpers of ParentRecordingServicesManager. onStartCommand takes the head second,
 * stream URL and output path from the intent and saves them, or reads them back from shared data
 * when the system restarts the service with a null intent. It then ends any earlier loop and posts
 * a new one to a fresh HandlerThread. On each pass the loop derives a recording duration and a
 * wait from the current second, starts ffmpeg through doCommand, then sleeps. onDestroy ends the
 * loop and unregisters the date-sync receiver that onCreate registered.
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

public class Recording1ServiceSrc2 extends ParentRecordingServicesManager {
    /**
     * Second of the minute at which a recording window starts; -1 until an intent or the saved
     * data sets it, and copied into a final local once per start command.
     */
    private int headOfSecond = -1;
    /**
     * Stream source and, below, output location handed to accumulateFFMPEGArgumets on every pass;
     * each comes from the intent extras or the saved shared data, and getStringExtra leaves it
     * null when the extra is absent.
     */
    private String RTSP_URL;
    private String PATH;
    /**
     * Created lazily by doCommand and reused across passes and start commands; the busy-ffmpeg
     * branch of the loop kills the running process through this reference.
     */
    private FFmpeg commandFFmpeg = null;
    /**
     * Passed to accumulateFFMPEGArgumets with the path, duration and URL on every command.
     */
    final int CAMERA_SOURCE = 2;
    private SyncDateProcess2 syncDateProcess;
    /**
     * Thread of the current recording loop; given to endRecordingLoop before being replaced on
     * each start command, and again in onDestroy.
     */
    private HandlerThread handlerThread;
    public Recording1ServiceSrc2() {
        super();
    }
    /**
     * SyncDateProcess2 is registered for SYNC_DATE_ACTION on every creation, including restarts by
     * the system, and unregistered in onDestroy.
     */
    @Override
    public void onCreate() {
        // The same instance must reach unregisterReceiver in onDestroy, so it is kept in a field
        // rather than created inline.
        syncDateProcess = new SyncDateProcess2();
        registerReceiver(syncDateProcess,new IntentFilter(SYNC_DATE_ACTION));
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service works through start commands alone.
        return null;
    }

    @Override
    public void onDestroy() {
        // The loop thread is handed to endRecordingLoop before the receiver registered in onCreate
        // is released and super runs.
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "onStartCommand", null, "OS killed the service at : "+FMSDate.getFormattedStringDate(new Date(),"yyyyMMddHHmmss"));
        endRecordingLoop(handlerThread);
        unregisterReceiver(syncDateProcess);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String extraMessage = "";
        try{
            // Android passes a null intent when it restarts the service after killing its process,
            // so the values the else branch saved under this class are read back instead.
            if(intent == null) {
                headOfSecond = ManageSharedIntentData.getValueInShared(getClass(), "HeadOfSecond", int.class);
                RTSP_URL = ManageSharedIntentData.getValueInShared(getClass(), "RTSP", String.class);
                PATH = ManageSharedIntentData.getValueInShared(getClass(),"Path",String.class);
                // The root directory is read from the data kept under SyncDateProcess1, not this
                // class; a value matching neither the temp nor the main directory leaves the
                // storage manager's choice unchanged.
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
                // A missing HeadOfSecond extra defaults to 0, the first second of the minute.
                headOfSecond = intent.getIntExtra("HeadOfSecond", 0);
                RTSP_URL = intent.getStringExtra("RTSP");
                PATH = intent.getStringExtra("Path");

                // Built before updateSharedData so that, if saving fails, the catch block's error
                // log carries these values.
                extraMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "HeadOfSecond:" + headOfSecond, "RTSP:" + RTSP_URL, "Path:"+PATH);

                HashMap<String, ManageSharedIntentData.Pair> key_value = new HashMap<>();
                // Every value is stored as a string tagged with its type, so the int head goes in
                // through String.valueOf and is read back above with int.class.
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
            // On any of these failures the fields keep what they held before, such as -1 for a
            // head never set, and the loop below still starts with them.
            switch (ex.getMessage()){
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND: exceptionMessage = "No Shared Found"; break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND: exceptionMessage = "No Key In Shared Found"; break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE: exceptionMessage = "Not Supported Type"; break;
                default: exceptionMessage = "Unknown Error"; break;
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,getClass().getSimpleName(),"onStartCommand", ex,exceptionMessage+"."+ extraMessage);
        }

        // The loop reads only these final copies, so a later start command that changes the fields
        // cannot alter a loop already running.
        final int head = headOfSecond;
        final int endOfSecond = getEndOfSecond(head);
        // For example, head 5 with end 35 gives true, while head 50 with end 20 gives false; both
        // helpers below receive this flag with the two seconds.
        final boolean isHeadBeforeEnd = head < endOfSecond; //at start of minute - end of minute

        // Each start command ends the loop of the one before and starts a new thread and loop.
        endRecordingLoop(handlerThread);
        // The single posted Runnable occupies this thread's looper for as long as its while loop
        // runs.
        handlerThread = new HandlerThread("ht");
        handlerThread.start();
        final Handler handler = new Handler(handlerThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Each pass records for the computed duration, then sleeps until the next window.
                // Exceptions are caught inside the loop, so one failed pass does not end it; an
                // interrupt from endRecordingLoop does.
                while (!Thread.interrupted()) {
                    try {
                        // Sampled once per pass, so the duration and the wait are both derived
                        // from the same second.
                        int currentSecond = Calendar.getInstance().get(Calendar.SECOND);
                        Log.w("Current Second",Integer.toString(currentSecond));
                        int recordingDuration = getTheAppropriateDuration( isHeadBeforeEnd, head, endOfSecond,  currentSecond);
                        Log.w("Recording duration",Integer.toString(recordingDuration));
                        // A zero or negative duration means no recording is due at this second,
                        // only the wait. A failed start other than a busy ffmpeg is logged, then
                        // the wait follows as well.
                        if(recordingDuration > 0)
                            try {
                                doCommand(recordingDuration);
                            } catch (CustomException | RuntimeException ex) {
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,Recording1ServiceSrc2.class.getSimpleName(), "onStartCommand", ex, null);
                            }
                        // Uses the second sampled before doCommand, not the time after it
                        // returned.
                        int waitingDuration = getTheAppropriateWaiting( isHeadBeforeEnd, head, endOfSecond, currentSecond);
                        Log.w("Waiting duration",Integer.toString(waitingDuration));
                        // An interrupt from endRecordingLoop during this sleep throws
                        // InterruptedException, which the catch below turns into a return.
                        TimeUnit.SECONDS.sleep(waitingDuration);

                    } catch (final Exception e) {
                        Log.e("Exception",e.getClass().getName());
                        // A busy ffmpeg passes the inner catch and arrives here, skipping the
                        // wait: the running process is killed, 500 ms pass, the error is logged,
                        // and the next pass recomputes from a new current second.
                        if (e instanceof FFmpegCommandAlreadyRunningException) {
                            try {
                                // killProcess declares NoSuchFieldException and
                                // IllegalAccessException; either is printed and the pause still
                                // follows.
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
                                // An interrupt during the pause ends the loop just as one during
                                // the main sleep does.
                                return;
                            }
                        } else if(e instanceof InterruptedException){
                            return;
                        }
                        else if(e instanceof CustomException){
                         }

                        // Every exception that did not return, the busy case included, is logged
                        // and the loop carries on.
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,Recording1ServiceSrc2.class.getSimpleName(), "onStartCommand", e, null);
                        e.printStackTrace();

                    }
                }
            }
        });

        // How the service is restarted after its process is killed depends on the value the parent
        // returns here.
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
            // A missing instance, or one whose load task reference is null, triggers
            // loadFFMPEGBinary; the result replaces the field and serves later passes.
            commandFFmpeg = loadFFMPEGBinary(getApplicationContext(), commandFFmpeg);
            Log.w("Loaded now from :", this.getClass().getName());
        }
        //accumulate the commands
        String[] command = accumulateFFMPEGArgumets(PATH,totalTime,RTSP_URL,CAMERA_SOURCE);

        // Throws FFmpegCommandAlreadyRunningException when a command from an earlier pass is still
        // running, and the loop's outer catch handles it.
        executeCommand(command);
    }
    /**
     * Gives the argument array to the shared FFmpeg instance with a fresh response handler per
     * command; the callbacks only log.
     */
    private void executeCommand(String[] command) throws FFmpegCommandAlreadyRunningException {
            // run ffmpeg command
            commandFFmpeg.execute(command, new FFmpegExecuteResponseHandler() {
                String TAG = "FFMPEG";
                // Held by this handler instance alone, so each command's start and finish times
                // stay apart from other commands'.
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
                    // The raw output is logged first, then reduced by
                    // getTheWrongMessageOnlyFromFFMPEGFailure before the error report is sent.
                    message = getTheWrongMessageOnlyFromFFMPEGFailure(message);

                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Recording1ServiceSrc2.class.getSimpleName(), "executeCommand", null, LogExecutor.getFormatedValuesOfParameters("Recording1ServiceSrc2.OnFailure", message));

                }

                @Override
                public void onStart() {
                    Log.d(TAG,"started at :" + (startTime = System.currentTimeMillis()));
                }

                @Override
                public void onFinish() {
                    Log.d(TAG,"finised : " + (endTime = System.currentTimeMillis()));

                    // For example, a start at 1000 ms and a finish at 61000 ms logs a difference
                    // of 60000.
                    long differenceTime = endTime - startTime;
                    Log.d(TAG,"Time difference : " + Long.toString(differenceTime));

                }
            });
        }

}
