/*
 * Runs one ffmpeg command line as a looping live stream inside a started Android service, for the
 * right side. The first start launches the command, and each later start acts as a reconnect
 * request that can stop a stalled run. onCreate loads the ffmpeg binary and builds one execute
 * handler that all runs share. That handler broadcasts the client connection id when a run starts
 * and relaunches the command one second after it finishes. The command, the connection id and the
 * reconnect flag are persisted, so a restart with a null intent resumes from storage.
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

public class RightSideLiveStreamService extends Service {
    /**
     * Space-separated ffmpeg arguments from the first start; the relaunch splits this field again
     * each time, and it is saved under "cmd".
     */
    String runningCommand;
    /**
     * Static and reassigned in each onCreate, so onDestroy and the launch paths act on the
     * instance stored last.
     */
    static FFmpeg ffmpeg;
    /**
     * Id placed in the stream-opened broadcast at every run start; saved under "connectionId".
     */
    String clientConnectionId;
    ExecuteBinaryResponseHandler executeBinaryResponseHandler;
    /** Relaunches the command a second after a run finishes. */
    final Handler relaunchHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "RightSideLiveService";

    public RightSideLiveStreamService() {
    }

    @Override
    public void onDestroy() {
        ffmpeg.killRunningProcesses();
        // Clearing pending callbacks keeps an already posted relaunch from restarting ffmpeg once
        // the service is gone.
        relaunchHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Time of the latest ffmpeg progress line in milliseconds. Before any output it is 0, so a
     * reconnect request then always terminates the run.
     */
    long lastFfmpegProgressTime =0;
    @Override
    public void onCreate() {
        ffmpeg = FFmpeg.getInstance(this);
        try {
            // Binary loading reports through these callbacks asynchronously; they only log, and
            // onCreate goes on without waiting for them.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                    Log.d(TAG, "start RightSide Live loading");
                }

                @Override
                public void onFailure() {
                    Log.e(TAG, "fail RightSide Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL,RightSideLiveStreamService.class.getSimpleName(),"onFailure()",null,"Failed to Load Binary RightSide Live"); }

                @Override
                public void onSuccess() {
                    Log.d(TAG, "success RightSide Live loading");
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO,RightSideLiveStreamService.class.getSimpleName(),"onSuccess()",null,"Load Binary has Succeeded for RightSide Live"); }

                @Override
                public void onFinish() {
                    Log.d(TAG, "finish RightSide Live loading");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            // Logged only; later execute calls are still attempted.
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL,RightSideLiveStreamService.class.getSimpleName(),"onCreate()",e,null);
            Log.e("com", e.toString());
            // Handle if FFmpeg is not supported by device

        }
        // The same handler serves the first run and every relaunch, so both the broadcast and the
        // relaunch happen on every cycle.
        executeBinaryResponseHandler = new ExecuteBinaryResponseHandler() {

            @Override
            public void onStart() {
                Intent intent = new Intent(FMSMainService.ACTION_STREAM_OPENED_BROADCAST);
                intent.putExtra("connectionId",clientConnectionId);
                sendBroadcast(intent);
            }

            @Override
            public void onProgress(String message) {
                Log.d(TAG, message);
                // The reconnect branch of onStartCommand compares against this timestamp.
                lastFfmpegProgressTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure(String message) {
                // Logs only what follows the first 1487 characters. For example, a 1600-character
                // message keeps its last 113 characters, and shorter messages are kept whole.
                String subMessage = message.length() > 1487 ? message.substring(1487) : message;
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL,RightSideLiveStreamService.class.getSimpleName(),"onFailure()",null,subMessage);
                Log.d(TAG, "fail live " + message);
            }

            @Override
            public void onSuccess(String message) {
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO,RightSideLiveStreamService.class.getSimpleName(),"onSuccess()",null,"RightSide Live has succeeded");
                Log.d(TAG, "success live ");
            }

            @Override
            public void onFinish() {
                Log.e(TAG,"finish 2 ");
                // An empty command ends the relaunch loop.
                if(runningCommand.isEmpty())
                    return;
                // The pause is posted, not slept, as this callback runs on the main thread.
                relaunchHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String [] command = runningCommand.split(" ");
                        try {
                            ffmpeg.execute(command,executeBinaryResponseHandler);
                        } catch (FFmpegCommandAlreadyRunningException e) {
                            // If ffmpeg is still busy, this relaunch is skipped, and no retry is
                            // scheduled.
                            e.printStackTrace();
                        }
                    }
                }, 1000);
            }
        };
        super.onCreate();
    }


    @SuppressWarnings("unchecked")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // startId 1 is the first start since creation and launches the stream; any higher id is a
        // reconnect request.
        switch (startId){
            case 1:
                String strLog = "";


                try {
                    // A null intent comes from a system restart under the START_STICKY result, so
                    // the values saved earlier are read back.
                    if(intent == null){
                        //Application just Reopened after Kill or reboot
                        runningCommand = ManageSharedIntentData.getValueInShared(getClass(),"cmd",String.class);
                        Log.e(TAG,runningCommand);
                        clientConnectionId = ManageSharedIntentData.getValueInShared(getClass(),"connectionId",String.class);

                        strLog = LogExecutor.getFormatedValuesOfParameters("getValueInShared",
                                getClass().getSimpleName(),"FFMPEGCommand:"+runningCommand,
                                "clientConnectionId:"+clientConnectionId,"String.class");

                        Log.w(getClass().getSimpleName(),strLog);
                    }else{
                        runningCommand = intent.getStringExtra("cmd");
                        Log.e(TAG,String.valueOf(runningCommand));
                        clientConnectionId = intent.getStringExtra("connectionId");

                        strLog = LogExecutor.getFormatedValuesOfParameters("updateSharedData",
                                getClass().getSimpleName(),"FFMPEGCommand:"+runningCommand,
                                "clientConnectionId:"+clientConnectionId);

                        HashMap<String, ManageSharedIntentData.Pair> data = new HashMap<>();
                        data.put("cmd",new ManageSharedIntentData.Pair(runningCommand,String.class));
                        data.put("connectionId",new ManageSharedIntentData.Pair(clientConnectionId,String.class));

                        // Saving both values lets the null-intent branch rebuild this stream after
                        // a restart.
                        ManageSharedIntentData.updateSharedData(getClass(),data);


                        Log.w(getClass().getSimpleName(),strLog);

                    }
                    // Breaks out of the switch, so no process is started without a command.
                    if(runningCommand==null || runningCommand.isEmpty())
                        break;
                    // Splits on single spaces only: "-i in -c copy out" gives five arguments, and
                    // a doubled space yields an empty argument.
                    String [] command = runningCommand.split(" ");
                    try {
                        // Asynchronous; the callbacks in onCreate handle the rest of the run.
                        ffmpeg.execute(command, executeBinaryResponseHandler);
                    } catch (FFmpegCommandAlreadyRunningException e) {
                        // Handle if FFmpeg is already running
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,RightSideLiveStreamService.class.getSimpleName(),"onStartCommand",e,null);
                        Log.e(TAG,e.getMessage());
                    } catch (Exception e){
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,RightSideLiveStreamService.class.getSimpleName(),"onStartCommand",e,null);
                        Log.e(TAG,e.getMessage());
                    }
                } catch (ManageSharedIntentData.SharedException e) {
                    e.printStackTrace();
                    String errorMessage;
                    switch (e.getMessage()){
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
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,RightSideLiveStreamService.class.getSimpleName(),"onStartCommand",e,errorMessage +"."+strLog);

                }
                break;
            default:
                strLog = "";
                try {
                    boolean reconnect;
                    // Later starts bring only the reconnect flag, read from storage when the
                    // intent is null.
                    if(intent == null){
                        //Application just Reopened after Kill or reboot
                        reconnect = ManageSharedIntentData.getValueInShared(getClass(),"reconnect",boolean.class);
                        strLog = LogExecutor.getFormatedValuesOfParameters("getValueInShared",
                                getClass().getSimpleName(),"reconnect:"+reconnect,
                                "boolean.class");

                        Log.w(getClass().getSimpleName(),strLog);
                    }else{
                        reconnect = intent.getBooleanExtra("reconnect",false);

                        strLog = LogExecutor.getFormatedValuesOfParameters("updateSharedData",
                                getClass().getSimpleName(),"reconnect:"+reconnect);

                        HashMap<String, ManageSharedIntentData.Pair> data = new HashMap<>();
                        // Saved as a string tagged with boolean.class, matching how the
                        // null-intent branch reads it back.
                        data.put("reconnect",new ManageSharedIntentData.Pair(String.valueOf(reconnect),boolean.class));
                        ManageSharedIntentData.updateSharedData(getClass(),data);


                        Log.w(getClass().getSimpleName(),strLog);

                    }
                    Log.e(TAG,"reconnect inside "+getClass().getSimpleName());
                    // Requires both a reconnect request and a loaded ffmpeg instance.
                    if(reconnect)
                    if(ffmpeg!=null) {
                            // More than 10 seconds of silence counts as stalled. Last progress at
                            // 20,000 with now at 31,000 gives 11,000, which stops the run; at
                            // 29,000 the 9,000 gap leaves it running.
                            if (System.currentTimeMillis() - lastFfmpegProgressTime > 10000) {
                                ffmpeg.terminateProcess();
                            }
                    }
                } catch (ManageSharedIntentData.SharedException e) {
                    e.printStackTrace();
                    String errorMessage;
                    switch (e.getMessage()){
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
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR,RightSideLiveStreamService.class.getSimpleName(),"onStartCommand",e,errorMessage +"."+strLog);

                }
                break;
        }
        // The base result, START_STICKY by default, is why the null-intent restarts above can
        // happen.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
