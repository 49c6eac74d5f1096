/*
 * Runs a single ffmpeg command line inside a started service and relaunches it one second after
 * every run ends. The first start supplies the command and a client connection id, either from the
 * intent or, when the intent is null, from values that an earlier start saved through
 * ManageSharedIntentData. The command is then executed with a handler built in onCreate. That
 * handler broadcasts the stream as opened at each run start, stamps every progress line, and
 * schedules the relaunch at each finish. Later starts carry a reconnect flag that terminates the
 * run only when no progress has arrived for more than ten seconds, and onDestroy stops the process
 * and drops any pending relaunch.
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

public class Internal1LiveStreamService extends Service {
    private static final String TAG = "Internal1LiveService";
    /**
     * Class-wide rather than per instance: each onCreate overwrites it, and onDestroy, the
     * relaunch runnable and the reconnect check all act on the value stored last.
     */
    static FFmpeg ffmpeg;
    /**
     * One handler serves the first execute and every relaunch, so the same broadcast, progress
     * stamp and relaunch logic apply to each run.
     */
    ExecuteBinaryResponseHandler executeBinaryResponseHandler;
    /** Relaunches the command a second after a run finishes. */
    final Handler relaunchHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned only on the start with startId 1. The relaunch reads runningCommand again each time
     * it fires, and each opened broadcast carries clientConnectionId.
     */
    String runningCommand, clientConnectionId;
    /**
     * Wall-clock milliseconds of the newest progress line, written from onProgress. Its initial 0
     * makes any reconnect that arrives before the first line see a gap much larger than 10000 ms.
     */
    long lastFfmpegProgressTime = 0;

    public Internal1LiveStreamService() {
    }


    @Override
    public void onDestroy() {
        // Clearing the handler queue as well as killing the process prevents a relaunch posted
        // during the last onFinish from starting ffmpeg after destruction.
        ffmpeg.killRunningProcesses();
        relaunchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        ffmpeg = FFmpeg.getInstance(this);
        try {
            // Loading is reported only through these callbacks, and nothing makes onStartCommand
            // wait for it to complete.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG, "start Internal1 Live loading");
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "fail Internal1 Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, Internal1LiveStreamService.class.getSimpleName(), "onFailure()", null, "Failed to Load Binary Internal1 Live");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "success Internal1 Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Internal1LiveStreamService.class.getSimpleName(), "onSuccess()", null, "Load Binary has Succeeded for Internal1 Live");
                }

                @Override
                public void onFinish() {
                    Log.d(TAG, "finish Internal1 Live loading");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // An unsupported device is reported at CRITICAL level here, yet onCreate goes on to
            // build the execute handler, so starts still try to execute.
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, Internal1LiveStreamService.class.getSimpleName(), "onCreate()", e, null);
            Log.e("com", e.toString());
        }
        executeBinaryResponseHandler = new ExecuteBinaryResponseHandler() {

            @Override
            public void onStart() {
                // Every run start, relaunches included, broadcasts this action with the connection
                // id, so receivers learn each time ffmpeg starts again.
                Intent intent = new Intent(FMSMainService.ACTION_STREAM_OPENED_BROADCAST);
                intent.putExtra("connectionId", clientConnectionId);
                sendBroadcast(intent);

            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG, message);
                // This time is what the reconnect check in onStartCommand measures its 10000 ms
                // limit from.
                lastFfmpegProgressTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure(String message) {
                // Drops the first 1487 characters and sends the rest; messages of 1487 characters
                // or fewer go whole. For example, a 1600-character message sends its last 113
                // characters.
                String subMessage = message.length() > 1487 ? message.substring(1487) : message;
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, Internal1LiveStreamService.class.getSimpleName(), "onFailure()", null, subMessage);
                Log.d(TAG, "fail live " + message);

            }

            @Override
            public void onSuccess(String message) {
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, Internal1LiveStreamService.class.getSimpleName(), "onSuccess()", null, "Internal1 Live has succeeded");
                Log.d(TAG, "success live ");

            }

            @Override
            public void onFinish() {
                Log.e(TAG, "finish 2 ");
                // restart the same command after a short pause
                if (runningCommand.isEmpty()) {
                    return;
                }
                // The pause is posted, not slept, as this callback runs on the main thread.
                relaunchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Because the split is on single spaces, no argument can contain a space,
                        // and doubled spaces turn into empty arguments.
                        String[] commandSplit = runningCommand.split(" ");
                        try {
                            ffmpeg.execute(commandSplit, executeBinaryResponseHandler);
                        } catch (FFmpegCommandAlreadyRunningException e) {
                            // Handle if FFmpeg is already running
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
            // Only startId 1, the first start of this instance, reads the command; every higher id
            // goes to the reconnect branch, so the running command stays fixed for the life of the
            // instance.
            if (startId == 1) {
                // first start
                if (intent == null) {
                    // A null intent means the system restarted the service after its process died,
                    // so the values saved on an earlier start that carried an intent are read back
                    // here.
                    runningCommand = ManageSharedIntentData.getValueInShared(getClass(), "cmd", String.class);
                    Log.e(TAG, runningCommand);
                    clientConnectionId = ManageSharedIntentData.getValueInShared(getClass(), "connectionId", String.class);
                    logMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "FFMPEGCommand:" + runningCommand, "clientConnectionId:" + clientConnectionId,  "String.class");
                    Log.w(getClass().getSimpleName(), logMessage);
                }
                else {
                    runningCommand = intent.getStringExtra("cmd");
                    Log.e(TAG, String.valueOf(runningCommand));
                    clientConnectionId = intent.getStringExtra("connectionId");
                    logMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "FFMPEGCommand:" + runningCommand, "clientConnectionId:" + clientConnectionId);
                    // Persisting both values under this class is what the null-intent branch
                    // relies on; a missing extra comes back from getStringExtra as null and is
                    // placed in the map that way.
                    HashMap<String, ManageSharedIntentData.Pair> sharedData = new HashMap<String, ManageSharedIntentData.Pair>();
                    sharedData.put("cmd", new ManageSharedIntentData.Pair<String>(runningCommand, String.class));
                    sharedData.put("connectionId", new ManageSharedIntentData.Pair<String>(clientConnectionId, String.class));
                    ManageSharedIntentData.updateSharedData(getClass(), sharedData);
                    Log.w(getClass().getSimpleName(), logMessage);
                }
                // With a null or empty command nothing is executed, the handler never reaches
                // onFinish, and the service stays started without a run.
                if (runningCommand != null && !runningCommand.isEmpty()) {
                    String[] commandSplit = runningCommand.split(" ");
                    try {
                        ffmpeg.execute(commandSplit, executeBinaryResponseHandler);
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        // Handle if FFmpeg is already running
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Internal1LiveStreamService.class.getSimpleName(), "onStartCommand", e, null);
                        Log.e(TAG, e.getMessage());
                    } catch (Exception e) {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Internal1LiveStreamService.class.getSimpleName(), "onStartCommand", e, null);
                        Log.e(TAG, e.getMessage());
                    }
                }

            }
            else {
                // restart
                boolean reconnect;
                if (intent == null) {
                    reconnect = ManageSharedIntentData.getValueInShared(getClass(), "reconnect", boolean.class);
                    logMessage = LogExecutor.getFormatedValuesOfParameters("getValueInShared", getClass().getSimpleName(), "reconnect:" + reconnect,  "boolean.class");
                    Log.w(getClass().getSimpleName(), logMessage);
                }
                else {
                    reconnect = intent.getBooleanExtra("reconnect", false);
                    logMessage = LogExecutor.getFormatedValuesOfParameters("updateSharedData", getClass().getSimpleName(), "reconnect:" + reconnect);
                    HashMap<String, ManageSharedIntentData.Pair> sharedData = new HashMap<String, ManageSharedIntentData.Pair>();
                    // The boolean is saved as the text true or false and tagged with
                    // boolean.class, which matches the type the null-intent branch requests.
                    sharedData.put("reconnect", new ManageSharedIntentData.Pair<String>(String.valueOf(reconnect), boolean.class));
                    ManageSharedIntentData.updateSharedData(getClass(), sharedData);
                    Log.w(getClass().getSimpleName(), logMessage);
                }
                Log.e(TAG, "reconnect inside " + getClass().getSimpleName());
                if (reconnect && ffmpeg != null) {
                    // reconnect only if last ffmpeg time (for this service) was more than 10 seconds
                    if (System.currentTimeMillis() - lastFfmpegProgressTime > 10000) {
                        ffmpeg.terminateProcess();
                    }
                }
            }
        } catch (ManageSharedIntentData.SharedException e) {
            e.printStackTrace();
            // Any read or save failure anywhere in the method lands here, which skips the execute
            // or terminate step that would have come after it while the method still returns
            // normally.
            String errorReason = "";
            // the exception message carries the error code
            switch (e.getMessage()) {
                case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                    errorReason = "No Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                    errorReason = "No Key In Shared Found";
                    break;
                case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                    errorReason = "Not Supported Type";
                    break;
                default:
                    errorReason = "Unknown Error";
                    break;
            }
            // logMessage is still empty when the read from shared data itself failed.
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, Internal1LiveStreamService.class.getSimpleName(), "onStartCommand", e, errorReason + "." + logMessage);
        }

        // On current targets the base implementation returns START_STICKY, which is what allows
        // the system to recreate the service with the null intent handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
