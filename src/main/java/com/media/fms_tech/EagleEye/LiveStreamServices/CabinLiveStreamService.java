/*
 * Keeps one FFmpeg command running inside a started Android service. onCreate loads the FFmpeg
 * binary and creates a single response handler. The first start call reads the command line and
 * connection id from its intent, or from previously saved values when the intent is null, and
 * launches the command. Whenever a run finishes, the handler schedules the same command one second
 * later, so the process restarts again and again unless the command is empty. Any later start call
 * only supplies a reconnect flag. That flag ends a process that has been silent for more than ten
 * seconds, and the relaunch cycle then brings it back.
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

public class CabinLiveStreamService extends Service {
    private static final String TAG = "CabinLiveStreamService";
    /**
     * Complete FFmpeg command line; the first start sets it, and each launch and relaunch splits
     * it on single spaces.
     */
    String runningCommand;
    static FFmpeg ffmpeg;
    /**
     * Milliseconds timestamp of the latest progress line; at its initial zero, any reconnect
     * before the first progress is treated as a stall.
     */
    long lastFfmpegProgressTime=0;
     /**
      * A single handler drives the first launch and all relaunches, so every callback reads the
      * same fields.
      */
     ExecuteBinaryResponseHandler executeBinaryResponseHandler;
    /** Relaunches the command a second after a run finishes. */
    final Handler relaunchHandler = new Handler(Looper.getMainLooper());
    /**
     * Id echoed in the stream-opened broadcast, taken from the same start call as the command.
     */
    String clientConnectionId;

    @Override
    public void onDestroy() {
        // Ends the running process and clears any queued relaunch, so nothing restarts FFmpeg once
        // the service is destroyed.
        ffmpeg.killRunningProcesses();
        relaunchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public void onCreate() {
        // The binary is loaded ahead of any execute call; if loading fails it is only logged, and
        // a later execute is still attempted.
        ffmpeg = FFmpeg.getInstance(this);
        try {
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG,"start Cabin Live loading");
                }

                @Override
                public void onFailure() {
                    Log.e(TAG,"fail Cabin Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL,CabinLiveStreamService.class.getSimpleName(),"onFailure()",null,"Failed to Load Binary Cabin Live");
                }

                @Override
                public void onSuccess() {
                    Log.d(TAG,"success Cabin Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO,CabinLiveStreamService.class.getSimpleName(),"onSuccess()",null,"Load Binary has Succeeded for Cabin Live");

                }

                @Override
                public void onFinish() {
                    Log.d(TAG,"finish Cabin Live loading");

                }
            });
        } catch (FFmpegNotSupportedException e) {
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL,CabinLiveStreamService.class.getSimpleName(),"onCreate()",e,null);
            Log.e("com", e.toString());
        }

        // Stored once in a field because both onStartCommand and the relaunch runnable pass this
        // very instance to execute.
        executeBinaryResponseHandler=new ExecuteBinaryResponseHandler(){

            @Override
            public void onStart() {
                // Sent at each launch, relaunches included, so the main service learns that the
                // stream for this connection id is open again.
                Intent intent=new Intent(FMSMainService.ACTION_STREAM_OPENED_BROADCAST);
                intent.putExtra("connectionId",clientConnectionId);
                sendBroadcast(intent);

            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG,message);
                // Every progress line resets the stall clock that the reconnect branch compares
                // against.
                lastFfmpegProgressTime=System.currentTimeMillis();
            }

            @Override
            public void onFailure(String message) {
                // Messages longer than 1487 characters keep only the text after that index; a
                // 1600-character message sends its last 113 characters, while the local log below
                // keeps the full text.
                String subMessage= message.length() > 1487 ? message.substring(1487) : message;
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL,CabinLiveStreamService.class.getSimpleName(),"onFailure()",null,subMessage);
                Log.d(TAG, "fail live "+message);
            }

            @Override
            public void onSuccess(String message) {
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO,CabinLiveStreamService.class.getSimpleName(),"onSuccess()",null,"Cabin Live has succeeded");
                Log.d(TAG, "success live ");
            }
            @Override
            public void onFinish() {
                Log.e(TAG,"finish 2 ");
                // An empty command stops the cycle; otherwise the same command runs again, whether
                // the previous run failed, succeeded or was terminated.
                if (runningCommand.isEmpty())return;
                // The pause is posted, not slept, as this callback runs on the main thread.
                relaunchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Split again at run time, so the relaunch uses whatever command the field
                        // holds then.
                        String[] cmd=runningCommand.split(" ");
                        try {
                            ffmpeg.execute(cmd,executeBinaryResponseHandler);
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
        String logMessage="";
        // Only the first start of this service instance launches the command; every later start
        // goes to the reconnect branch, which never calls execute.
        if(startId==1){
            try {
                // With a null intent the system restarted the service without redelivering one, so
                // the command and id are read from the values the last non-null first start
                // stored.
                if (intent==null) {
                    runningCommand = ManageSharedIntentData.getValueInShared(getClass(), "cmd", String.class);
                    Log.e(TAG, runningCommand);
                    clientConnectionId = ManageSharedIntentData.getValueInShared(getClass(), "connectionId", String.class);
                     logMessage= LogExecutor.getFormatedValuesOfParameters("getValueInShared",getClass().getSimpleName(),"FFMPEGCommand:"+runningCommand,"clientConnectionId:"+clientConnectionId,"String.class");
                     Log.w(getClass().getSimpleName(), logMessage);
                } else {

                    runningCommand = intent.getStringExtra("cmd");
                    Log.e(TAG, String.valueOf(runningCommand));
                    clientConnectionId = intent.getStringExtra("connectionId");
                     logMessage=LogExecutor.getFormatedValuesOfParameters("updateSharedData",getClass().getSimpleName(),"FFMPEGCommand:"+runningCommand,"clientConnectionId:"+clientConnectionId);
                    // Saving both values is what allows a null-intent restart to rerun the same
                    // command.
                    HashMap<String, ManageSharedIntentData.Pair> map = new HashMap<>();
                    map.put("cmd", new ManageSharedIntentData.Pair<>(runningCommand, String.class));
                    map.put("connectionId", new ManageSharedIntentData.Pair<>(clientConnectionId, String.class));
                    ManageSharedIntentData.updateSharedData(getClass(), map);
                    Log.w(getClass().getSimpleName(), logMessage);
                }
                // A null or empty command runs nothing, so no relaunch cycle begins.
                if (runningCommand != null && !runningCommand.isEmpty()) {
                    // Tokens come from single spaces: "-i cam -f flv dst" yields five arguments;
                    // an argument containing a space cannot be expressed.
                    String[] cmd = runningCommand.split(" ");
                    try {
                        ffmpeg.execute(cmd, executeBinaryResponseHandler);
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, CabinLiveStreamService.class.getSimpleName(), "onStartCommand", e, null);
                        Log.e("CabinLiveStreamService", e.getMessage());
                    }
                    catch (Exception e){
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, CabinLiveStreamService.class.getSimpleName(), "onStartCommand", e, null);
                        Log.e("CabinLiveStreamService", e.getMessage());
                    }
                }
            }
            catch (ManageSharedIntentData.SharedException e){
                // Handles failures to read or store shared values; the message is mapped to a
                // label and logged with the logMessage built so far, so a failed read on the null
                // path logs only a label such as "No Shared Found.".
                e.printStackTrace();
                String errMsg="";
                switch (e.getMessage()) {
                    case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                        errMsg="No Shared Found";
                        break;
                    case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                        errMsg="No Key In Shared Found";
                        break;
                    case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                        errMsg="Not Supported Type";
                        break;
                    default:
                        errMsg= "Unknown Error";
                        break;
                }
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,CabinLiveStreamService.class.getSimpleName(),"onStartCommand",e,errMsg+"."+logMessage);
            }
        }
        else {
            try {
                // Later starts bring only a reconnect flag, stored the same way as the command so
                // a null-intent restart can read it back.
                boolean reconnect=false;
                if (intent==null) {
                    // Throws SharedException, as getValueInShared reads no boolean.
                    reconnect = ManageSharedIntentData.getValueInShared(getClass(), "reconnect",boolean.class);
                     logMessage= LogExecutor.getFormatedValuesOfParameters("getValueInShared",getClass().getSimpleName(),"reconnect:"+reconnect,"boolean.class");
                    Log.w(getClass().getSimpleName(), logMessage);
                } else {
                    reconnect = intent.getBooleanExtra("reconnect",false);
                     logMessage=LogExecutor.getFormatedValuesOfParameters("updateSharedData",getClass().getSimpleName(),"reconnect:"+reconnect);
                    HashMap<String, ManageSharedIntentData.Pair> map = new HashMap<>();
                    map.put("reconnect", new ManageSharedIntentData.Pair<>(String.valueOf(reconnect), boolean.class));
                    ManageSharedIntentData.updateSharedData(getClass(), map);
                    Log.w(getClass().getSimpleName(), logMessage);
                }
                Log.e(TAG,"reconnect inside "+getClass().getSimpleName());
                if (reconnect){
                    // A process is ended only when stalled: last progress at 3000 ms and a request
                    // at 14000 ms give a gap of 11000, above 10000, so it is ended and onFinish
                    // relaunches it; a request at 9000 ms leaves it running.
                    if (ffmpeg!=null&&System.currentTimeMillis()-lastFfmpegProgressTime>10000){
                        ffmpeg.terminateProcess();
                    }
                }
            }
            catch (ManageSharedIntentData.SharedException e){
                e.printStackTrace();
                String errMsg="";
                switch (e.getMessage()) {
                    case ManageSharedIntentData.StatesOfShared.NO_SHARED_FOUND:
                        errMsg="No Shared Found";
                        break;
                    case ManageSharedIntentData.StatesOfShared.NO_KEY_FOUND:
                        errMsg="No Key In Shared Found";
                        break;
                    case ManageSharedIntentData.StatesOfShared.NOT_SUPPORTED_TYPE:
                        errMsg="Not Supported Type";
                        break;
                    default:
                        errMsg= "Unknown Error";
                        break;
                }
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,CabinLiveStreamService.class.getSimpleName(),"onStartCommand",e,errMsg+"."+logMessage);
            }
        }
        // Returns the base-class default, START_STICKY for current target SDKs, so the system may
        // recreate the service with a null intent; the null branches above cover that.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Binding is refused; the service is used only through start calls.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
