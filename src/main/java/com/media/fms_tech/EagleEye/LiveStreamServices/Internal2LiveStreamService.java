/*
 * Keeps one FFmpeg command running as a started service. The first start takes the command and a
 * connection id from the intent, or from the shared store when the intent is null, saves them and
 * executes the command. Each run broadcasts the connection id when it starts and stamps the time
 * of every progress line. A finish with a non-empty command posts a relaunch one second later.
 * Later starts only check the reconnect flag and end a run that has been silent for over ten
 * seconds, and onDestroy kills the process and drops any queued relaunch.
 */
package com.media.fms_tech.EagleEye.LiveStreamServices;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.media.fms_tech.EagleEye.FMSMainService;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;
import com.media.fms_tech.EagleEye.ManageSharedIntentData;

import java.util.HashMap;

public class Internal2LiveStreamService extends Service {

    private static final String TAG = "Internal2LiveService";
    /**
     * Shared by every instance of this class and assigned in onCreate; the launch, relaunch and
     * destroy paths all call through it, so onCreate must have run first.
     */
    static FFmpeg ffmpeg;
    /**
     * The full command line, kept so onFinish can run it again; it is set only on the first start.
     */
    String runningCommand;
    String clientConnectionId;
    /**
     * Wall-clock time of the latest progress line, in milliseconds. It stays 0 until the first
     * line arrives, so a reconnect request before any output sees a gap far above 10000 and
     * terminates the run.
     */
    long lastFfmpegProgressTime = 0;
    ExecuteBinaryResponseHandler executeBinaryResponseHandler;
    /** Relaunches the command a second after a run finishes. */
    final Handler relaunchHandler = new Handler(Looper.getMainLooper());

    public Internal2LiveStreamService() {
    }


    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        ffmpeg.killRunningProcesses();
        // Dropping pending callbacks keeps a relaunch queued by onFinish from starting FFmpeg
        // again after the service is gone.
        relaunchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        // Loading reports only through the handler below; if the device is not supported, a log
        // entry is all that results, and onStartCommand still tries to execute.
        ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onStart() {
                    Log.d(TAG, "start Internal2 Live loading");
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "fail Internal2 Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, Internal2LiveStreamService.class.getSimpleName(), "onFailure()", null, "Failed to Load Binary Internal2 Live");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "success Internal2 Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Internal2LiveStreamService.class.getSimpleName(), "onSuccess()", null, "Load Binary has Succeeded for Internal2 Live");

                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "finish Internal2 Live loading");

                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Handle if FFmpeg is not supported by device
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, Internal2LiveStreamService.class.getSimpleName(), "onCreate()", e, null);
            Log.e("com", e.toString());
        }

        executeBinaryResponseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onStart() {
                // Sent on every launch, relaunches included, so receivers learn again which
                // connection id is being served.
                Intent intent = new Intent(FMSMainService.ACTION_STREAM_OPENED_BROADCAST);
                intent.putExtra("connectionId", clientConnectionId);
                sendBroadcast(intent);
            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG, message);
                // Each progress line refreshes the timestamp that onStartCommand compares with its
                // 10000 ms limit.
                lastFfmpegProgressTime = System.currentTimeMillis();

            }

            @Override
            public void onFailure(String message) {
                // Output longer than 1487 characters is logged from index 1487 onward: 2000
                // characters yield the last 513, while 900 are logged whole.
                String subMessage = message.length() > 1487 ? message.substring(1487) : message;
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, Internal2LiveStreamService.class.getSimpleName(), "onFailure()", null, subMessage);
                Log.d(TAG, "fail live " + message);

            }

            @Override
            public void onSuccess(String message) {
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Internal2LiveStreamService.class.getSimpleName(), "onSuccess()", null, "Internal2 Live has succeeded");
                Log.d(TAG, "success live ");
            }

            @Override
            public void onFinish() {
                Log.e(TAG, "finish 2 ");
                // An empty command ends the loop here; otherwise the same command is scheduled
                // again, whether the run succeeded or failed.
                if (runningCommand.isEmpty()) {
                    return;
                }
                // The pause is posted, not slept, as this callback runs on the main thread.
                relaunchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The command is split on each single space, so "-i in out" gives three
                        // arguments and two spaces in a row give an empty one. If a command is
                        // already running, this attempt only prints its stack trace.
                        String[] cmd = runningCommand.split(" ");
                        try {
                            ffmpeg.execute(cmd, executeBinaryResponseHandler);
                        } catch (FFmpegCommandAlreadyRunningException e) {
                            e.printStackTrace();
                        }
                    }
                }, 1000);

            }
        };

        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        String logMessage = "";
        try {
            // Only the first start of this instance launches the stream; every later start is a
            // reconnect check and never reloads the command.
            if (startId == 1) {


                // A null intent means the system restarted the service, so the values saved under
                // this class by an earlier start are read back. Saving them in the else branch is
                // what makes this recovery possible.
                if (intent == null) {

                    runningCommand = ManageSharedIntentData.getValueInShared(getClass(), "cmd", String.class);
                    Log.e(TAG, runningCommand);
                    clientConnectionId = ManageSharedIntentData.getValueInShared(getClass(), "connectionId", String.class);
                    logMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "FFMPEGCommand:" + runningCommand, "clientConnectionId:" + clientConnectionId, "String.class");
                    Log.w(getClass().getSimpleName(), logMessage);

                } else {

                    runningCommand = intent.getStringExtra("cmd");
                    Log.e(TAG, String.valueOf(runningCommand));
                    clientConnectionId = intent.getStringExtra("connectionId");
                    logMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "FFMPEGCommand:" + runningCommand, "clientConnectionId:" + clientConnectionId);

                    HashMap<String, ManageSharedIntentData.Pair> mapValues = new HashMap<>();
                    mapValues.put("cmd", new ManageSharedIntentData.Pair(runningCommand, String.class));
                    mapValues.put("connectionId", new ManageSharedIntentData.Pair(clientConnectionId, String.class));
                    ManageSharedIntentData.updateSharedData(getClass(), mapValues);
                    Log.w(getClass().getSimpleName(), logMessage);
                }

                if (!(runningCommand == null || runningCommand.isEmpty())) {
                    String[] cmd = runningCommand.split(" ");
                    try {

                        ffmpeg.execute(cmd, executeBinaryResponseHandler);

                    } catch (FFmpegCommandAlreadyRunningException e) {
                        // Handle if FFmpeg is already running
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Internal2LiveStreamService.class.getSimpleName(), "onStartCommand", e, null);
                        Log.e(TAG, e.getMessage());
                    }
                    catch (Exception ex)
                    {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Internal2LiveStreamService.class.getSimpleName(), "onStartCommand", ex, null);
                        Log.e(TAG, ex.getMessage());

                    }
                }

            } else {


                boolean reconnect;
                if (intent == null) {
                    reconnect = ManageSharedIntentData.getValueInShared(getClass(), "reconnect", boolean.class);
                    logMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "reconnect:" + reconnect, "boolean.class");
                    Log.w(getClass().getSimpleName(), logMessage);
                } else {
                    // A missing extra counts as false, so nothing is terminated. The flag is saved
                    // as its string form tagged with boolean.class.
                    reconnect = intent.getBooleanExtra("reconnect", false);
                    logMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "reconnect:" + reconnect);
                    HashMap<String, ManageSharedIntentData.Pair> mapValues = new HashMap<>();
                    mapValues.put("reconnect", new ManageSharedIntentData.Pair(String.valueOf(reconnect), boolean.class));
                    ManageSharedIntentData.updateSharedData(getClass(), mapValues);
                    Log.w(getClass().getSimpleName(), logMessage);
                }

                Log.e(TAG, "reconnect inside " + getClass().getSimpleName());

                if (reconnect && ffmpeg != null) {
                    // Last progress at 5000 and a request at 16000 gives 11000, so the run is
                    // terminated; at 14000 it gives 9000, so the run is left alone.
                    if ((System.currentTimeMillis() - lastFfmpegProgressTime) > 10000) {
                        ffmpeg.terminateProcess();
                    }

                }
            }
        } catch (ManageSharedIntentData.SharedException e) {
            e.printStackTrace();
            String error = "";
            // Turns the store's failure code into a readable label, with "Unknown Error" for any
            // other code. The label is logged together with whatever logMessage held before the
            // failure, which is still empty if the first read failed.
            switch (e.getMessage()) {
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    error = "No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    error = "No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    error = "Not Supported Type";
                    break;
                default:
                    error = "Unknown Error";
                    break;
            }
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Internal2LiveStreamService.class.getSimpleName(), "onStartCommand", e, error + "." + logMessage);

        }
        // The base return value sets how the system restarts a killed service; such a restart
        // arrives with a null intent and takes the shared-store branches above.
        return super.onStartCommand(intent, flags, startId);
    }


}
