/*
 * Runs as a long-lived foreground service that keeps a long-polling hub connection to a signaling
 * server and acts on the commands it pushes: starting and stopping per-camera live-stream
 * services, answering stream queries, handling recording and snapshot requests, syncing the clock
 * and taking incoming voice calls over WebRTC. onCreate sets up the voice-call objects and
 * receivers, starts the recording and cleanup services, and then calls connect. connect builds the
 * connection, registers the hub handlers and starts it; a Disconnected state schedules connect
 * again. Shared fields such as currentRunningSources, isUploading and isdateSync tie the handlers
 * to the hourly sync timer, the five-minute upload timer and UploaderTask. UploaderTask polls a
 * REST endpoint for pending requests and uploads recorded packets.
 */
package com.media.fms_tech.EagleEye;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArraySet;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.media.fms_tech.EagleEye.LiveStreamServices.BackwardLiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.CabinLiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.ForwardLiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.Internal1LiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.Internal2LiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.Internal3LiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.LeftSideLiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.RightSideLiveStreamService;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;
import com.media.fms_tech.EagleEye.LogMessenger.LogFileService;
import com.media.fms_tech.EagleEye.LogMessenger.ZippingLogFile;
import com.media.fms_tech.EagleEye.RecordingServices.FMSRecordingAppConfiguration;
import com.media.fms_tech.EagleEye.RecordingServices.RecordingServicesManager;
import com.media.fms_tech.EagleEye.SyncDateReceivers.SyncDateProcess1;
import com.bralabex.signala.hubs.HubConnection;
import com.bralabex.signala.hubs.HubInvokeCallback;
import com.bralabex.signala.hubs.HubOnDataCallback;
import com.bralabex.signala.hubs.IHubProxy;
import com.bralabex.signala.transport.StateBase;
import com.bralabex.signala.transport.longpolling.LongPollingTransport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * A started service that cannot be bound, because onBind throws. All of its work is driven by hub
 * callbacks, broadcast receivers, CountDownTimers and background threads it creates itself.
 */
public class FMSMainService extends Service {

    public static final String TAG = FMSMainService.class.getSimpleName();
    /**
     * Action of the in-process broadcast that sendBroadcastMessage sends on every hub state
     * change. The old and new state names travel in the two extras below. No broadcast is sent
     * once stopReconnecting is set.
     */
    public static final String ACTION_SIGNALING_BROADCAST = FMSMainService.class.getName() + "SignalingBroadcast";
    public static final String EXTRA_OLD_STATUS = "extra_old_status";
    public static final String EXTRA_NEW_STATUS = "extra_new_status";
    /**
     * Action that StreamOpenedReceiver listens for. The receiver forwards the intent's
     * connectionId extra to the hub's streamOpened method. The class name and suffix are joined
     * with no separator.
     */
    public static final String ACTION_STREAM_OPENED_BROADCAST = FMSMainService.class.getName() + "StreamOpenedBroadcast";
    /**
     * Name of the server-side hub. It must match the server exactly, or CreateHubProxy and every
     * Invoke and On below target nothing.
     */
    private static final String HUB_NAME = "FMSHub";
    /**
     * The strings that follow are hub event names registered with hub.On and server method names
     * called with hub.Invoke. Each must match the server's spelling, case included, because the
     * hub matches them as plain text.
     */
    private static final String STREAM_REQUEST = "streamRequest";
    private static final String STREAM_OPENED = "streamOpened";
    private static final String STREAM_OPTION = "streamOption";
    private static final String STREAM_OPTION_RESPONSE = "streamOptionResponse";
    private final static String SYNC_DATETIME = "SyncDateTime";
    private static final String CAMERA_RECORDING_REQUEST = "cameraRecordingRequest";
    /**
     * JSON keys shared by both directions of ICE exchange: onIceCandidate writes them and the
     * AcceptIce handler reads them. SDP is also the key of the offer and answer body. SOURCE is
     * the camera field in recording-request JSON.
     */
    private static final String SDP_MID = "sdpMid", SDP_M_LINE_INDEX = "sdpMLineIndex", SDP = "sdp", SOURCE = "Source";
    /**
     * Positions of the fields in a camera entry of FMSAppConfiguration.Cameras once it is split on
     * ';'. For an entry "2;A;B;C", source 2 maps to A for recording, B for live streaming and C
     * for snapshots.
     */
    private static int indexOfSource = 0, indexOfRecordingRtspUri = 1, indexOfStreamingRtspUri = 2, indexOfSnapshotRtspUri = 3;
    private static final String SNAPSHOT = "snapshotRequest";
    /**
     * Voice-call handshake names. checkVoiceCall is answered with voiceCallStatus, an offer
     * arrives on acceptOffer and is answered through sendAnswer, and remote candidates arrive on
     * AcceptIce while local ones leave through sendIceCandidate.
     */
    private static final String VOICE_CALL_STATUS = "voiceCallStatus";
    private static final String CHECK_VOICE_CALL = "checkVoiceCall";
    private static final String SEND_VOICE_ANSWER = "sendAnswer";
    private static final String ACCEPT_VOICE_OFFER = "acceptOffer";
    private static final String ACCEPT_ICE = "AcceptIce";
    private static final String SEND_ICE_CANDIDATE = "sendIceCandidate";
    private static final String CANDIDATE = "candidate";
    private static final String JOIN = "join";
    private static final String GET_ACTIVE_STREAMS = "getActiveStreams";
    private static final String GET_ACTIVE_STREAMS_COUNT = "getActiveStreamsCount";
    private static final String CLOSE_STREAM = "closeStream";
    /**
     * The only stream option this device reports. The streamOption handler returns it to the
     * asking client.
     */
    private static final String STREAM_OPTION_RTSP_RESPONSE = "rtsp";
    /**
     * Extras put on the live-stream service intents: the prepared command and the client that
     * asked for the stream. StreamOpenedReceiver reads the client id back from the broadcast.
     */
    public static final String EXTRA_CMD = "cmd";
    public static final String EXTRA_CLIENT_CONNECTION_ID = "connectionId";
    static String CMD_LIVE_OPTIONS = "-vcodec copy -an -f flv";
    /**
     * isdateSync becomes true after the first non-empty server time reply, and the periodic upload
     * timer waits for it. isUploading is static and shared by the recording handler, the upload
     * timer and UploaderTask. It keeps a second request check or upload from starting while one
     * runs.
     */
    static boolean isdateSync, isUploading;
    /**
     * Replaced by each connect call, together with hub. Handlers registered on an older proxy
     * belong to the older connection.
     */
    protected HubConnection con = null;
    protected IHubProxy hub = null;
    /**
     * Callback for fire-and-forget invokes. Both its result and its errors are ignored.
     */
    HubInvokeCallback generalHubInvokeCallback = null;
    /**
     * clientconnectionId holds the caller of the latest streamRequest. connectionId holds the
     * caller of the current voice call, and the ICE and answer messages are addressed to it.
     */
    String clientconnectionId = "clientconnectionId", connectionId;
    /**
     * One reusable intent per camera service. Extras put on them persist between starts, so a flag
     * added for one start has to be cleared before the intent is reused.
     */
    Intent internal3LiveIntent, internal2LiveIntent, internal1LiveIntent, rightSideLiveIntent, leftSideLiveIntent, backwardLiveIntent, cabinLiveIntent, forwardLiveIntent;
    /**
     * Source ids, as strings such as "1" or "16", for which a live stream has been started. A
     * repeated streamRequest for a listed source only confirms the stream, and closeStream removes
     * sources the server no longer lists.
     */
    Set<String> currentRunningSources;
    /**
     * Last live command built by the streamRequest handler. It is overwritten on each new stream.
     */
    String runningCommand;
    /* Type of requests*/
    private final int SNAPSHOT_REQUEST = 0,
            VIDEO_REQUEST = 1, TEXT_REQUEST = 2;
    private StreamOpenedReceiver streamOpenedReceiver;
    private TimeHasChanged timeHasChanged;
    /**
     * Most recent upload task. onDestroy cancels it if it is still running.
     */
    private UploaderTask uploaderTask;
    // PhoneCall Feature
    private PeerConnectionFactory peerConnectionFactory;
    private static final String LOCAL_STREAM_ID = "local_stream";
    private static final String AUDIO_TRACK_ID = "audio_track";
    /**
     * Local stream holding the single microphone track. createPeer attaches it to every peer
     * connection.
     */
    private MediaStream localMediaStream;
    private AudioSource localAudioSource;
    private AudioTrack localAudioTrack;
    /**
     * Peer connection of the current call. Each acceptOffer replaces it, and the SDP observers and
     * AcceptIce act on whichever connection is stored here at that moment.
     */
    PeerConnection peerConnection;
    /**
     * Makes the hourly sync and the delayed upload timer start only on the first Connected state,
     * so a reconnect does not stack a second pair of timers.
     */
    private boolean firstTimeConnected = true;
    /**
     * Set by onDestroy before the connection stops. OnStateChanged then returns early, so stopping
     * neither broadcasts states nor schedules a reconnect.
     */
    private boolean stopReconnecting = false;
    private static final int MAX_PEERS = 5;
    /**
     * Callers added by acceptOffer. removeUserFromList prunes entries by the ICE state of each
     * user's peer connection.
     */
    List<User> currentUsers = new ArrayList<>();
    /**
     * Reset at the start of every offer, so it starts empty for each call.
     */
    JSONArray iceCandidatesJsonArray = new JSONArray();
    /**
     * Lowered by one for each user that removeUserFromList drops.
     */
    int currentUserIdx = -1;
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    /**
     * Plays the ring tone for an incoming call. Its completion listener then speaks callerName
     * through the text-to-speech engine.
     */
    MediaPlayer ringToneMediaPlayer;
    TextToSpeech tts;
    private AppRTCAudioManager audioManager = null;
    /**
     * True only once the engine has initialised and accepted English. Until then the ring-tone
     * listener creates a fresh engine before speaking.
     */
    private boolean ttsInitializationSuccess = false;
    /**
     * Driven by onIceConnectionChange. The checkVoiceCall handler reports it to the server.
     */
    private boolean onAnotherCall = false;

    /**
     * Throws for every bind attempt, so other components can only start and stop this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * The order matters. Receivers are removed first, then the upload task is cancelled, then
     * stopReconnecting is set before con.Stop(), so the state change caused by stopping does not
     * schedule connect again.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(streamOpenedReceiver);
        unregisterReceiver(timeHasChanged);
        if (uploaderTask != null && !uploaderTask.isCancelled()) {
            uploaderTask.cancel(true);
        }
        stopReconnecting = true;
        con.Stop();
        super.onDestroy();
    }

    /**
     * Sent through LocalBroadcastManager, so the broadcast reaches only receivers registered in
     * this app process.
     */
    private void sendBroadcastMessage(String prevState, String currentState) {
        Intent intent = new Intent(ACTION_SIGNALING_BROADCAST);
        intent.putExtra(EXTRA_OLD_STATUS, prevState);
        intent.putExtra(EXTRA_NEW_STATUS, currentState);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Picks one of the app's external media directories by matching its absolute path. Type 1
     * looks for "emulated" and type 2 for "sdcard1" or a volume id of four word characters, a dash
     * and four more, as in /storage/1A2B-3C4D/.... Any other type, or no matching directory, falls
     * back to the primary external storage root.
     */
    private String getPathOfSelectedStorage(int type) {
        File[] fileList = getExternalMediaDirs();
        String pattern = "";
        // 1: emulated (internal) storage, 2: removable storage
        switch (type) {
            case 1:
                pattern = "(.*)emulated(.*)";
                break;
            case 2:
                pattern = "(.*)sdcard1(.*)|(.*)\\w{4}-\\w{4}(.*)";
                break;
        }
        // The first matching directory wins, in the order getExternalMediaDirs lists them.
        for (File f : fileList) {
            // Entries can be null for a storage volume that is not currently available, so they
            // are skipped.
            if (f == null)
                continue;
            if (f.getAbsolutePath().matches(pattern))
                return f.getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * Sets things up in an order that connect relies on. The voice-call objects, receivers,
     * recording path, camera intents and currentRunningSources all exist before connect registers
     * the hub handlers that use them.
     */
    @Override
    public void onCreate() {

        ActivityManager actManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        long availableMem = memInfo.availMem;
        long totalMem = memInfo.totalMem;
        boolean stateMem = memInfo.lowMemory;

        // Converts bytes to megabytes with a divisor of 1,000,000. For example, 2,000,000,000
        // total and 500,000,000 available bytes log "RAM Usage = 1500 MB // Free Memory = 500MB".
        String ram = "RAM Usage = " + (totalMem - availableMem) / 1000000L + " MB // Free Memory = " + availableMem / 1000000L + "MB" + " // Memory status : " + (stateMem ? "LOW" : "Not LOW");
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "onCreate", null, ram);

        // Every voice-call resource is created only when calls are enabled. The acceptOffer and
        // AcceptIce handlers return early otherwise, so they never touch the null factory or
        // player.
        if(FMSAppConfiguration.ENABLE_VOICE_CALL) {
            // Initialisation is asynchronous. ttsInitializationSuccess turns true only when the
            // engine reports SUCCESS and English has the data it needs.
            tts = new TextToSpeech(FMSMainService.this, new TextToSpeech.OnInitListener() {
                @Override
                public void onInit(int status) {
                    if (status == TextToSpeech.SUCCESS) {

                        int result = tts.setLanguage(Locale.ENGLISH);
                        if (result == TextToSpeech.LANG_MISSING_DATA ||
                                result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("error", "This Language is not supported");
                        } else {
                            ttsInitializationSuccess = true;
                        }
                    } else
                        Log.e("error", "Initialization Failed!");
                }
            });
            ringToneMediaPlayer = MediaPlayer.create(this, R.raw.ringtone);
            // Once the ring tone ends, the caller's name is spoken. If the engine is not ready, a
            // new engine is created and speaks the name from its own init callback, replacing the
            // object held in tts.
            ringToneMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (ttsInitializationSuccess)
                        tts.speak(callerName, TextToSpeech.QUEUE_FLUSH, null, null);
                    else {
                        tts = new TextToSpeech(FMSMainService.this, new TextToSpeech.OnInitListener() {
                            @Override
                            public void onInit(int status) {
                                if (status == TextToSpeech.SUCCESS) {
                                    int result = tts.setLanguage(Locale.ENGLISH);
                                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                                            result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                        Log.e("error", "This Language is not supported");
                                    } else {
                                        ttsInitializationSuccess = true;
                                        tts.speak(callerName, TextToSpeech.QUEUE_FLUSH, null, null);
                                    }
                                } else
                                    Log.e("error", "Initialization Failed!");
                            }
                        });
                    }
                }
            });
            audioManager = AppRTCAudioManager.create(getApplicationContext());
            Log.d(TAG, "Starting the audio manager...");
            // The device-change callback only logs, through onAudioManagerDevicesChanged.
            audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
                // This method will be called each time the number of available audio
                // devices has changed.
                @Override
                public void onAudioDeviceChanged(
                        AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                    onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
                }
            });

            // The WebRTC globals must be initialised before the factory is built. The factory then
            // creates the one local stream and audio track that every later call shares.
            PeerConnectionFactory.initializeAndroidGlobals(this, false);
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            peerConnectionFactory = new PeerConnectionFactory(options);
            localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_STREAM_ID);
            localMediaStream.addTrack(createAudioTrack());

        }

        IntentFilter streamOpenFilter = new IntentFilter();
        streamOpenFilter.addAction(ACTION_STREAM_OPENED_BROADCAST);
        streamOpenedReceiver = new StreamOpenedReceiver();
        timeHasChanged = new TimeHasChanged();
        // From API 33 the receiver can be registered as not exported, so other apps cannot deliver
        // this custom action. Older releases use the two-argument form. The time-change receiver
        // listens for a system broadcast and keeps the plain form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(streamOpenedReceiver, streamOpenFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(streamOpenedReceiver, streamOpenFilter);
        }
        registerReceiver(timeHasChanged, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        // Moves the service to the foreground with notification id 42 and an empty Notification.
        startForeground(42, new Notification());
        // Hands the temp directory name, under the key "RootDirectory", to SyncDateProcess1
        // through ManageSharedIntentData.
        HashMap<String, ManageSharedIntentData.Pair> sharedData = new HashMap<>();
        sharedData.put("RootDirectory", new ManageSharedIntentData.Pair(FMSStorageManager.getTempDirectory(), String.class));
        ManageSharedIntentData.updateSharedData(SyncDateProcess1.class, sharedData);
        // Resolved once at start. getRequiredFiles, moveFilesOfTempDirectory and doUploadVideo all
        // build their paths from this value.
        FMSAppConfiguration.RECORDING_MEMORY_PATH = getPathOfSelectedStorage(FMSAppConfiguration.RECORDING_MEMORY_TYPE);
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "onCreate()", null, "Recording Path : " + FMSAppConfiguration.RECORDING_MEMORY_PATH);
        FMSRecordingAppConfiguration fmsRecordingAppConfiguration = new FMSRecordingAppConfiguration();
        // Maps each configured source number to its recording RTSP URI. The map travels to
        // RecordingServicesManager inside the configuration extra "SourcesAndURIS".
        HashMap<Integer, String> rtspUrls = getSpecificRTSPSourcesAndURLs(indexOfSource, indexOfRecordingRtspUri);
        fmsRecordingAppConfiguration.setPATH_OF_RECORDING_FILE(FMSAppConfiguration.RECORDING_MEMORY_PATH);
        fmsRecordingAppConfiguration.setSOURCE_AND_RTSP_URL(rtspUrls);
        Intent recordingServiceIntent = new Intent(FMSMainService.this, RecordingServicesManager.class);
        recordingServiceIntent.putExtra("SourcesAndURIS", fmsRecordingAppConfiguration);
        startService(recordingServiceIntent);

        startService(new Intent(FMSMainService.this, DeleteOldFilesService.class));
        forwardLiveIntent = new Intent(this, ForwardLiveStreamService.class);
        cabinLiveIntent = new Intent(this, CabinLiveStreamService.class);
        backwardLiveIntent = new Intent(this, BackwardLiveStreamService.class);
        leftSideLiveIntent = new Intent(this, LeftSideLiveStreamService.class);
        rightSideLiveIntent = new Intent(this, RightSideLiveStreamService.class);
        internal1LiveIntent = new Intent(this, Internal1LiveStreamService.class);
        internal2LiveIntent = new Intent(this, Internal2LiveStreamService.class);
        internal3LiveIntent = new Intent(this, Internal3LiveStreamService.class);
        // Holds source ids as strings, matching the strings taken from streamRequest arguments and
        // compared in the closeStream handler.
        currentRunningSources = new ArraySet<>();

        generalHubInvokeCallback = new HubInvokeCallback() {
            @Override
            public void OnResult(boolean success, String res) {
            }

            @Override
            public void OnError(Exception e) {

            }
        };

        // Called last, because the handlers it registers use the intents and the set prepared
        // above.
        connect();
    }

    /**
     * Each call creates a new connection to SignalingURL + "signalr/hubs" over long polling,
     * replaces con and hub, and registers every handler on the new proxy. It calls Start only
     * after that registration, so no pushed event arrives before its handler exists.
     */
    private void connect() {
        con = new HubConnection(FMSAppConfiguration.SignalingURL + "signalr/hubs", this, new LongPollingTransport()) {

            @Override
            public void OnStateChanged(StateBase oldState, StateBase newState) {
                if (stopReconnecting)
                    return;

                sendBroadcastMessage(oldState.getState().toString(), newState.getState().toString());
                switch (newState.getState()) {
                    // Once connected, the device joins with its serial. The join reply is a JSON
                    // array of objects with a connectionId, and streamOpened is sent to each of
                    // them.
                    case Connected:
                        HubInvokeCallback callback = new HubInvokeCallback() {
                            @Override
                            public void OnResult(boolean success, String response) {
                                try {
                                    JSONArray jsonArray = new JSONArray(response);
                                    for (int i = 0; i < jsonArray.length(); ++i) {
                                        String connectionId = jsonArray.getJSONObject(i).getString("connectionId");
                                        List<String> params = new ArrayList<>(1);
                                        params.add(connectionId);
                                        hub.Invoke(STREAM_OPENED, params, generalHubInvokeCallback);
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage());
                                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "connect()", e, null);
                                }
                                // Shown after the reply has been processed, including when parsing
                                // failed, because it sits outside the try block.
                                Toast.makeText(getApplicationContext(), "Joined to signaling", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void OnError(Exception e) {
                                Toast.makeText(getApplicationContext(), "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "connect()", e, null);
                            }
                        };
                        List<String> params = new ArrayList<>(2);
                        params.add(FMSAppConfiguration.DEVICE_SERIAL);
                        Log.e(TAG, con.getConnectionId());
                        hub.Invoke(JOIN, params, callback);

                        final HandlerThread handlerThread = new HandlerThread("Sync Handler");
                        handlerThread.start();
                        Handler handler = new Handler(handlerThread.getLooper());

                        // On the first connection only, the clock sync starts at once and then
                        // repeats every 3,600,000 ms (one hour). One minute (60,000 ms) later the
                        // upload check starts, repeating every 300,000 ms (five minutes).
                        if (firstTimeConnected) {
                            firstTimeConnected = false;
                            // A CountDownTimer calls onTick as soon as it starts, so the first
                            // sync request goes out immediately.
                            repeatedSyncDate(1000 * 60 * 60);
                            Log.e("ConnectedSignaling", "Ready to run uploading service after 1 minute");
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    Log.e("ConnectedSignaling", "now I am starting the Uploading Service");
                                    repeatedUploadingService(1000 * 60 * 5);
                                }
                            }, 1000 * 60 * 1);
                        }
                        break;
                    // After a 1,000 ms delay, connect runs again. Every camera service still
                    // running is then restarted with reconnect=true so it can re-attach its
                    // stream.
                    case Disconnected:


                        // Try to reconnect
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {


                                connect();
                                if (isMyServiceRunning(ForwardLiveStreamService.class)) {

                                    // startService delivers the intent with the flag as it stands
                                    // at the call. The flag is cleared right afterwards so the
                                    // reused intent does not carry it into a later normal start
                                    // from streamRequest.
                                    forwardLiveIntent.putExtra("reconnect", true);
                                    startService(forwardLiveIntent);
                                    forwardLiveIntent.putExtra("reconnect", false);
                                }
                                if (isMyServiceRunning(CabinLiveStreamService.class)) {

                                    cabinLiveIntent.putExtra("reconnect", true);
                                    startService(cabinLiveIntent);
                                    cabinLiveIntent.putExtra("reconnect", false);
                                }
                                if (isMyServiceRunning(BackwardLiveStreamService.class)) {
                                    backwardLiveIntent.putExtra("reconnect", true);
                                    startService(backwardLiveIntent);
                                    backwardLiveIntent.putExtra("reconnect", false);
                                }
                                if (isMyServiceRunning(LeftSideLiveStreamService.class)) {
                                    leftSideLiveIntent.putExtra("reconnect", true);
                                    startService(leftSideLiveIntent);
                                    leftSideLiveIntent.putExtra("reconnect", false);
                                }
                                if (isMyServiceRunning(RightSideLiveStreamService.class)) {
                                    rightSideLiveIntent.putExtra("reconnect", true);
                                    startService(rightSideLiveIntent);
                                    rightSideLiveIntent.putExtra("reconnect", false);
                                }

                                if (isMyServiceRunning(Internal1LiveStreamService.class)) {
                                    internal1LiveIntent.putExtra("reconnect", true);
                                    startService(internal1LiveIntent);
                                    internal1LiveIntent.putExtra("reconnect", false);
                                }

                                if (isMyServiceRunning(Internal2LiveStreamService.class)) {
                                    internal2LiveIntent.putExtra("reconnect", true);
                                    startService(internal2LiveIntent);
                                    internal2LiveIntent.putExtra("reconnect", false);
                                }

                                if (isMyServiceRunning(Internal3LiveStreamService.class)) {
                                    internal3LiveIntent.putExtra("reconnect", true);
                                    startService(internal3LiveIntent);
                                    internal3LiveIntent.putExtra("reconnect", false);
                                }

                            }
                        }, 1000);
                        break;
                    default:
                        break;
                }
            }
        };

        try {
            // The proxy must exist before hub.On is called below. A failure here is only printed.
            hub = con.CreateHubProxy(HUB_NAME);
            con.getConnectionId();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }

        // Replies to the asking client, args[0], that the stream option is "rtsp". The reply
        // callback ignores both result and error.
        hub.On(STREAM_OPTION, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                try {
                    String connectionId = args.getString(0);
                    HubInvokeCallback callback = new HubInvokeCallback() {
                        @Override
                        public void OnResult(boolean success, String response) {

                        }

                        @Override
                        public void OnError(Exception e) {

                        }
                    };
                    List<String> params = new ArrayList<>(2);
                    params.add(connectionId);
                    params.add(STREAM_OPTION_RTSP_RESPONSE);
                    hub.Invoke(STREAM_OPTION_RESPONSE, params, callback);
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(STREAM_OPTION)", e, null);
                }
            }
        });

        // args[0] is the requesting client and args[1] the source, possibly followed by ';' and
        // more text. A source that is already streaming is only confirmed to this client.
        // Otherwise a command is built, the source is recorded and the matching camera service is
        // started with the command and the client id.
        hub.On(STREAM_REQUEST, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                try {
                    clientconnectionId = args.getString(0);
                    String sourceId = args.getString(1);
                    // Keeps only the text before the first ';'. For example, "4;extra" becomes "4"
                    // and later selects the backward camera service.
                    sourceId = sourceId.split(";")[0];
                    List<String> params = new ArrayList<>(1);
                    params.add(clientconnectionId);
                    if (currentRunningSources.contains(sourceId)) {
                        hub.Invoke(STREAM_OPENED, params, generalHubInvokeCallback);
                        return;
                    }

                    runningCommand = getLiveCommandDynamicData(sourceId);

                    // Null means the source has no camera entry with a streaming URI, so nothing
                    // is started and the source is not marked as running.
                    if (runningCommand == null)
                        return;
                    // Marked before the service starts, so a second request for the same source
                    // arriving meanwhile is only confirmed.
                    currentRunningSources.add(sourceId);

                    // the command holds the streaming server credentials, so only the source is logged
                    Log.e(TAG, "Live command prepared for source " + sourceId);
                    //prepare command;
                    if (sourceId.trim().equals("1")) {
                        forwardLiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        forwardLiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(forwardLiveIntent);
                    } else if (sourceId.trim().equals("2")) {
                        cabinLiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        cabinLiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(cabinLiveIntent);
                    } else if (sourceId.trim().equals("4")) {
                        backwardLiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        backwardLiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(backwardLiveIntent);
                    } else if (sourceId.trim().equals("8")) {
                        leftSideLiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        leftSideLiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(leftSideLiveIntent);
                    } else if (sourceId.trim().equals("16")) {
                        rightSideLiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        rightSideLiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(rightSideLiveIntent);
                    } else if (sourceId.trim().equals("32")) {
                        internal1LiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        internal1LiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(internal1LiveIntent);
                    } else if (sourceId.trim().equals("64")) {
                        internal2LiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        internal2LiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(internal2LiveIntent);
                    } else if (sourceId.trim().equals("128")) {
                        internal3LiveIntent.putExtra(EXTRA_CMD, runningCommand);
                        internal3LiveIntent.putExtra(EXTRA_CLIENT_CONNECTION_ID, clientconnectionId);
                        startService(internal3LiveIntent);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(STREAM_REQUEST)", e, null);
                }
            }
        });

        // The arguments are ignored. The device asks the server for its active streams, then stops
        // the service of each running source the reply no longer lists and drops that source from
        // currentRunningSources.
        hub.On(CLOSE_STREAM, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                HubInvokeCallback callback = new HubInvokeCallback() {
                    @Override
                    public void OnResult(boolean success, String response) {
                        //Parse all running instances
                        //check if instance is in the running list
                        //close it accordingly
                        Log.e(TAG, GET_ACTIVE_STREAMS + " " + response);
                        try {
                            JSONArray runningIntances = new JSONArray(response);
                            // Removals are collected and applied after the loop. Removing from
                            // currentRunningSources while the for-each walks it would throw
                            // ConcurrentModificationException.
                            Set<String> toDelete = new ArraySet<>();
                            for (String source : currentRunningSources) {
                                // contain compares the string form of each element, so the reply
                                // may list a source as the number 4 or the string "4".
                                if (!contain(runningIntances, source)) {
                                    toDelete.add(source);
                                    switch (source) {
                                        case "1":
                                            if (isMyServiceRunning(ForwardLiveStreamService.class)) {
                                                stopService(forwardLiveIntent);
                                            }
                                            break;
                                        case "2":
                                            if (isMyServiceRunning(CabinLiveStreamService.class)) {
                                                stopService(cabinLiveIntent);
                                            }
                                            break;
                                        case "4":
                                            if (isMyServiceRunning(BackwardLiveStreamService.class)) {
                                                stopService(backwardLiveIntent);
                                            }
                                            break;
                                        case "8":
                                            if (isMyServiceRunning(LeftSideLiveStreamService.class)) {
                                                stopService(leftSideLiveIntent);
                                            }
                                            break;
                                        case "16":
                                            if (isMyServiceRunning(RightSideLiveStreamService.class)) {
                                                stopService(rightSideLiveIntent);
                                            }
                                            break;
                                        case "32":
                                            if (isMyServiceRunning(Internal1LiveStreamService.class)) {
                                                stopService(internal1LiveIntent);
                                            }
                                            break;
                                        case "64":
                                            if (isMyServiceRunning(Internal2LiveStreamService.class)) {
                                                stopService(internal2LiveIntent);
                                            }
                                            break;
                                        case "128":
                                            if (isMyServiceRunning(Internal3LiveStreamService.class)) {
                                                stopService(internal3LiveIntent);
                                            }
                                            break;
                                    }
                                }
                            }
                            for (String toDel : toDelete) {
                                if (currentRunningSources.contains(toDel))
                                    currentRunningSources.remove(toDel);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void OnError(Exception e) {

                    }
                };
                List<String> params = new ArrayList<>(1);
                params.add(FMSAppConfiguration.DEVICE_SERIAL);
                Log.e(TAG, GET_ACTIVE_STREAMS + " request");
                hub.Invoke(GET_ACTIVE_STREAMS, params, callback);
            }
        });

        // args[0] is JSON text with Id, StartDate and EndDate (yyyyMMddHHmmss) and Source. When no
        // upload is running, the video upload runs on its own HandlerThread. A push that arrives
        // during an upload is not queued, and nothing here retries it.
        hub.On(CAMERA_RECORDING_REQUEST, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                Log.d(TAG, CAMERA_RECORDING_REQUEST + " args: " + args);
                try {
                    JSONObject object = new JSONObject(args.getString(0));
                    int id = object.getInt("Id");
                    Date startDate = formatStringToDate(object.getString("StartDate"));
                    Date endDate = formatStringToDate(object.getString("EndDate"));
                    int sourceId = object.getInt(SOURCE);
                    final HandlerThread handlerThread = new HandlerThread("SendVideo");
                    if (!isUploading) {
                        // Set before the thread starts, so a second push that arrives right away
                        // sees the flag and is skipped.
                        isUploading = true;
                        handlerThread.start();
                        new Handler(handlerThread.getLooper()).post(new Runnable() {
                            // Starts as true, so an exception inside doUploadVideo still leads to
                            // UploaderTask being started.
                            boolean doNext = true;

                            @Override
                            public void run() {
                                try {
                                    doNext = doUploadVideo(id, startDate, endDate, FMSAppConfiguration.BASEX_DURATION, sourceId);
                                } catch (BaseXDurationException e) {
                                    e.printStackTrace();
                                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(CAMERA_RECORDING_REQUEST)", e, "Duration of Video is less than zero");
                                } catch (FMSDate.PathNotValidException e) {
                                    e.printStackTrace();
                                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(CAMERA_RECORDING_REQUEST)", e, null);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(CAMERA_RECORDING_REQUEST)", e, null);
                                }
                                // When doNext is true, UploaderTask drains any pending REST
                                // requests and clears isUploading when it finishes. When it is
                                // false, temp recordings were still waiting for a date sync, so
                                // the flag is cleared here.
                                if (doNext) {
                                    uploaderTask = new UploaderTask();
                                    uploaderTask.execute();
                                } else
                                    isUploading = false; // the date sync answered this request
                                handlerThread.quit(); // one thread a request, ended with it
                            }
                        });
                    }
                } catch (JSONException e) {
                    isUploading = false;
                    e.printStackTrace();
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(CAMERA_RECORDING_REQUEST)", e, null);
                } catch (ParseException e) {
                    isUploading = false;
                    e.printStackTrace();
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(CAMERA_RECORDING_REQUEST)", e, null);
                }
            }
        });

        // args[0] is the request id and args[1] the camera source. Both are passed to
        // uploadSnapshot, which broadcasts them.
        hub.On(SNAPSHOT, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                Log.d("Type Of Request", "Snapshot");
                try {
                    int id = args.getInt(0);
                    int source = args.getInt(1);
                    uploadSnapshot(id, source);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "hub.on(SNAPSHOT)", e, null);
                }
            }
        });

        // Answers the asking client with "f" while a call is active (onAnotherCall) and with "t"
        // otherwise.
        hub.On(CHECK_VOICE_CALL, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                try {
                    String clientConnectionId = args.getString(0);
                    List<String> params = new ArrayList<>(2);
                    params.add(clientConnectionId);
                    if (onAnotherCall)
                        params.add("f");
                    else
                        params.add("t");
                    hub.Invoke(VOICE_CALL_STATUS, params, generalHubInvokeCallback);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // args[0] is the caller's connection id, args[1] JSON with the offer under "sdp", and
        // args[2] the caller's name. Applying the offer triggers remoteSdpObserver, which creates
        // the answer, and answerSdpObserver then sends it back. Meanwhile the ring tone plays and
        // the name is spoken.
        hub.On(ACCEPT_VOICE_OFFER, new HubOnDataCallback() {
            @Override
            public void OnReceived(final JSONArray args) {

                    if(!FMSAppConfiguration.ENABLE_VOICE_CALL)
                        return;

                    iceCandidatesJsonArray = new JSONArray();
                    try {
                        String clientId = args.getString(0);
                        String sdp = new JSONObject(args.getString(1)).getString(SDP);

                        User user = new User();

                        // Has to be set before createPeer, because onIceCandidate addresses every
                        // local candidate to connectionId.
                        connectionId = clientId;
                        peerConnection = createPeer();
                        peerConnection.setRemoteDescription(remoteSdpObserver, new SessionDescription(SessionDescription.Type.OFFER, sdp));
                        currentUsers.add(user);
                        String callerName = args.getString(2);
                        playRingTone(callerName);
                    } catch (JSONException e) {
                        Log.d(TAG, e.getMessage());
                    }

            }
        });

        hub.On(ACCEPT_ICE, new HubOnDataCallback() {
            @Override
            public void OnReceived(JSONArray args) {
                if(!FMSAppConfiguration.ENABLE_VOICE_CALL)
                    return;

                try {
                    // nextValue accepts the candidate both as JSON object text and as a JSON
                    // string wrapping that text. In either case toString yields the object text,
                    // which is then parsed.
                    JSONTokener tokener = new JSONTokener(args.getString(0));
                    String iceCandidateJsonObj = tokener.nextValue().toString();
                    JSONObject iceJson = new JSONObject(iceCandidateJsonObj);
                    Log.d(TAG, "server");
                    Log.d(TAG, iceJson.getString(SDP_MID));
                    Log.d(TAG, iceJson.getInt(SDP_M_LINE_INDEX) + "");
                    Log.d(TAG, iceJson.getString(CANDIDATE));

                    // The candidate goes to the peer created by the most recent acceptOffer.
                    peerConnection.addIceCandidate(new IceCandidate(iceJson.getString(SDP_MID), iceJson.getInt(SDP_M_LINE_INDEX), iceJson.getString(CANDIDATE)));
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        });

        // Starts the transport. OnStateChanged then receives Connected or Disconnected.
        con.Start();

    }

    /**
     * Linear scan that compares the string form of each element with source. An empty array gives
     * false.
     */
    private boolean contain(JSONArray runningIntances, String source) throws JSONException {
        for (int i = 0; i < runningIntances.length(); i++) {
            if (runningIntances.get(i).toString().equals(source))
                return true;
        }
        return false;
    }

    /**
     * Stores the name first, because the player's completion listener speaks callerName once the
     * tone ends.
     */
    private void playRingTone(String callerName) {
        this.callerName = callerName;
        ringToneMediaPlayer.start();
    }

    String callerName;

    /**
     * Drops every user whose peer connection is closed, disconnected, failed or still checking.
     * The shared local stream is detached from it and currentUserIdx goes down by one for each
     * removal. The iterator's own remove keeps the loop valid while the list shrinks.
     */
    private void removeUserFromList() {
        Iterator<User> it = currentUsers.iterator();
        while (it.hasNext()) {
            User user = it.next();
            PeerConnection.IceConnectionState connectionState = user.peerConnection.iceConnectionState();
            if (connectionState.equals(PeerConnection.IceConnectionState.CLOSED) || connectionState.equals(PeerConnection.IceConnectionState.DISCONNECTED) ||
                    connectionState.equals(PeerConnection.IceConnectionState.FAILED) || connectionState.equals(PeerConnection.IceConnectionState.CHECKING)) {
                user.peerConnection.removeStream(localMediaStream);
                it.remove();
                currentUserIdx--;
            }
        }
    }

    /**
     * Compares the fully qualified class name of each running service with serviceClass.
     * Live-stream services started by this app are found this way without keeping any separate
     * state.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A CountDownTimer with Long.MAX_VALUE as its length acts as an endless periodic timer. onTick
     * fires when it starts and then every repeatedTime milliseconds.
     */
    private void repeatedSyncDate(long repeatedTime) {
        new CountDownTimer(Long.MAX_VALUE, repeatedTime) {

            @Override
            public void onTick(long millisUntilFinished) {
                syncDateTime();
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Estimates the offset between the server and local clocks. begin[0] first holds the send
     * time, and in the callback it is replaced by half the round trip. For example, sent at 10,000
     * ms and answered at 10,400 ms gives 200 ms, so the offset is server time + 200 − local now.
     */
    private void syncDateTime() {
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals, yet it must read and then change this value.
        final long[] begin = {0};
        HubInvokeCallback callback = new HubInvokeCallback() {
            @Override
            public void OnResult(boolean success, String response) {
                long end = System.currentTimeMillis();
                begin[0] = (end - begin[0]) / 2;
                // An empty reply leaves isdateSync as it was and broadcasts nothing.
                if (!response.equals("")) {
                    isdateSync = true;
                    // The server time has one-second resolution, so the computed offset can be off
                    // by up to a second plus the error of the half-round-trip guess.
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                    Date serverDate = null;
                    try {
                        serverDate = format.parse(response);
                        Intent intent = new Intent();
                        long difference = (serverDate.getTime() + begin[0]) - System.currentTimeMillis();
                        intent.putExtra("syncDateDifference", difference);
                        intent.setAction("SYNC_DATE_INTENT");
                        // Broadcasts the offset in milliseconds under syncDateDifference, then has
                        // the temp recordings renamed with the same offset.
                        sendBroadcast(intent);
                        moveFilesOfTempDirectory(difference);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "syncDateTime()", e, null);
                    }
                }
            }

            @Override
            public void OnError(Exception e) {

            }
        };
        List<String> params = new ArrayList<>(1);
        params.add(FMSAppConfiguration.TRACK_DEVICE_ID);
        Log.e(TAG, "Start request server time");
        begin[0] = System.currentTimeMillis();
        hub.Invoke(SYNC_DATETIME, params, callback);
    }

    /**
     * Runs only if the temp directory exists under the recording path. It waits 60,000 ms on a new
     * HandlerThread, lets FMSManageTemporaryFiles rename or move the temp files using the offset,
     * and then quits the thread.
     */
    private void moveFilesOfTempDirectory(final long timeDiffrence) {
        File tempDirectory = new File(FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + FMSStorageManager.getTempDirectory());
        if (tempDirectory.exists()) {
            final HandlerThread movingThread = new HandlerThread("MovingHandlerThread");
            movingThread.start();
            Handler movingHandler = new Handler(movingThread.getLooper());
            movingHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        FMSManageTemporaryFiles temporaryFiles = FMSManageTemporaryFiles.getManageTemporaryFilesInstance();
                        long start = System.currentTimeMillis();
                        temporaryFiles.doRenameOrMoveOfTempFiles(timeDiffrence);
                        Log.e("Moving Files", "Now I am done with moving files after " + Long.toString(System.currentTimeMillis() - start));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "syncDateTime()", e, null);
                    } catch (FMSDate.PathNotValidException e) {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "syncDateTime()", e, null);
                        e.printStackTrace();
                    } catch (IOException e) {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "syncDateTime()", e, null);
                        e.printStackTrace();
                    } catch (FMSManageTemporaryFiles.NoTempDirectoryFoundException e) {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "syncDateTime()", e, null);
                        e.printStackTrace();
                    }
                    movingThread.quit();
                }
            }, 1000 * 60);

        }
    }

    /**
     * Splits each camera entry on ';' and maps its source field, parsed as an int, to the field at
     * posOfUrl. For example, "2;A;B;C" with posOfUrl 2 maps 2 to "B". If two entries share a
     * source number, the one iterated last wins.
     */
    private HashMap<Integer, String> getSpecificRTSPSourcesAndURLs(int posOfSource, int posOfUrl) {
        HashMap<Integer, String> sourceAndRtspUrls = new HashMap<>();
        Iterator<String> iterator = FMSAppConfiguration.Cameras.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String[] sourcesAndUrlsAndExtraData = FMSAppConfiguration.Cameras.get(key).toString().split(";");
            sourceAndRtspUrls.put(Integer.parseInt(sourcesAndUrlsAndExtraData[posOfSource]), sourcesAndUrlsAndExtraData[posOfUrl]);
        }
        return sourceAndRtspUrls;
    }


    /**
     * Rebuilds the source-to-streaming-URI map on each call and returns the URI for sourceNumber,
     * or null when no camera entry has that source.
     */
    private String getAppropriateRtspUri(int sourceNumber) {
        HashMap<Integer, String> liveRTSP_Urls = getSpecificRTSPSourcesAndURLs(indexOfSource, indexOfStreamingRtspUri);
        Iterator<Integer> it = liveRTSP_Urls.keySet().iterator();
        while (it.hasNext()) {
            int sourceNum = it.next();
            if (sourceNum == sourceNumber)
                return liveRTSP_Urls.get(sourceNum);
        }
        return null;
    }

    private String getLiveCommandDynamicData(String sourceId) {
        String rtspUri = getAppropriateRtspUri(Integer.parseInt(sourceId));
        if (rtspUri == null)
            return null;
        StringBuilder command = new StringBuilder();
        command.append("-i ");
        command.append(rtspUri);
        command.append(" ");
        command.append(CMD_LIVE_OPTIONS);
        command.append(" ");
        command.append("rtmp://");
        command.append(FMSAppConfiguration.STREAMING_SERVER_USER);
        command.append(":");
        command.append(FMSAppConfiguration.STREAMING_SERVER_PASSWORD);
        command.append("@");
        command.append(FMSAppConfiguration.WOWZA_ENGIN_URL);
        command.append("/");
        command.append(FMSAppConfiguration.WOWZA_APPLICATION_NAME);
        command.append("/");
        command.append(FMSAppConfiguration.DEVICE_SERIAL);
        command.append("/");
        command.append(sourceId);
        return command.toString();
    }

    /**
     * Builds one command for several inputs. All "-i" inputs come first, then one "-map i" output
     * per input, numbered i+1 in the stream path. For inputs A and B the result is "-i A -i B -map
     * 0 … /<serial>/1 -map 1 … /<serial>/2". An empty list gives an empty string, and trim removes
     * the trailing space.
     */
    private String getLiveCommandForMultiSources(ArrayList<String> rtspUrls) {
        String fullCommand = "";
        for (String source : rtspUrls) {
            StringBuilder append = new StringBuilder();
            append.append("-i ");
            append.append(source);
            append.append(" ");
            fullCommand += append.toString();
        }

        for (int i = 0; i < rtspUrls.size(); i++) {
            StringBuilder append = new StringBuilder();
            append.append("-map ");
            append.append(i);
            append.append(" ");
            append.append(CMD_LIVE_OPTIONS);
            append.append(" ");
            append.append("rtmp://");
            append.append(FMSAppConfiguration.WOWZA_ENGIN_URL);
            append.append("/");
            append.append(FMSAppConfiguration.WOWZA_APPLICATION_NAME);
            append.append("/");
            append.append(FMSAppConfiguration.DEVICE_SERIAL);
            append.append("/");
            append.append((i + 1));
            append.append(" ");
            fullCommand += append.toString();
        }
        fullCommand = fullCommand.trim();
        return fullCommand;
    }

    /**
     * On each tick, every 300,000 ms from the caller, a new UploaderTask starts only when none is
     * running and the clock has been synced at least once.
     */
    private void repeatedUploadingService(long repeatedTime) {
        CountDownTimer countDownTimer = new CountDownTimer(Long.MAX_VALUE, repeatedTime) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (!isUploading && isdateSync) {
                    uploaderTask = new UploaderTask();
                    uploaderTask.execute();
                }
            }

            @Override
            public void onFinish() {

            }
        };
        countDownTimer.start();
    }

    /**
     * Fetches one pending request for the serial over REST and handles it by type: 0 broadcasts a
     * snapshot and waits 10 s, 1 uploads video, 2 zips the log files for the date range, and any
     * other type is skipped. While doNext is true it calls itself to fetch the next request, so
     * the chain ends on an empty reply, a failure or a video request that returns false.
     */
    private void checkRequest(String serialNumber, int baseDuration) {
        String serverURL = FMSAppConfiguration.EndPointUri + "api/trackingAPI/CheckRecordingRequests/serial=";
        Log.e(TAG, "check pending request");
        StringBuilder response = connectAndGetTheRequests(serverURL, serialNumber);
        Log.e(TAG, "check pending response");
        try {
            // connectAndGetTheRequests returns an empty body both on a network error and on an
            // empty reply, and either one ends the loop.
            if (!response.toString().isEmpty()) {
                JSONTokener tokener = new JSONTokener(response.toString());
                // The body may be a JSON string wrapping the request object. nextValue unwraps it,
                // and a reply whose value is empty text ends the loop.
                String responseValue = tokener.nextValue().toString();
                if (!responseValue.isEmpty()) {
                    boolean doNext = false;
                    JSONObject jsonObject = new JSONObject(responseValue);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                    int id = jsonObject.getInt("Id");
                    int typeOfRequest = jsonObject.getInt("Type");
                    int sourceId = jsonObject.getInt(SOURCE);
                    // Both dates are parsed before the switch, so a request of any type without
                    // StartDate or EndDate fails with JSONException and stops the loop.
                    Date startDate = format.parse(jsonObject.get("StartDate").toString());
                    Date endDate = format.parse(jsonObject.get("EndDate").toString());
                    switch (typeOfRequest) {
                        case SNAPSHOT_REQUEST:
                            Log.d("Type Of Request", "Snapshot");
                            uploadSnapshot(id, sourceId);
                            Thread.sleep(1000 * 10);
                            doNext = true;
                            break;
                        case VIDEO_REQUEST:
                            Log.d("Type Of Request", "Video");
                            doNext = doUploadVideo(id, startDate, endDate, baseDuration, sourceId);
                            break;
                        case TEXT_REQUEST:
                            ZippingLogFile zippingLogFile = new ZippingLogFile();
                            zippingLogFile.compressLogFilesIntoZip(id, LogFileService.getLogDirectoryPath(), startDate, endDate);
                            doNext = true;
                            break;
                        default:
                            doNext = true;
                            break;
                    }
                    if (doNext)
                        checkRequest(serialNumber, baseDuration);
                }
            }
        } catch (JSONException e) {
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "checkRequest()", e, LogExecutor.getFormatedValuesOfParameters("checkRequest", serialNumber, String.valueOf(baseDuration)));
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "checkRequest()", e, LogExecutor.getFormatedValuesOfParameters("checkRequest", serialNumber, String.valueOf(baseDuration)));
        } catch (BaseXDurationException e) {
            e.printStackTrace();
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "checkRequest()", e, "Duration of Video is less than zero");
        } catch (FMSDate.PathNotValidException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server which packets of request id already arrived. The query is
     * "id,start1,start2,…", where each start is a file's time formatted as yyyyMMddHHmmss, so
     * three files give "7,S1,S2,S3" for id 7. The reply is a JSON array aligned with listOfFiles,
     * where 0 marks a packet not yet uploaded.
     */
    private JSONArray verifyUpload(int id, ArrayList<String> listOfFiles) throws FMSDate.PathNotValidException, ParseException {
        String startDates = id + ",";
        for (int i = 0; i < listOfFiles.size(); i++) {
            startDates += FMSDate.getFormattedStringDate(FMSDate.convertPathToDate(listOfFiles.get(i)), "yyyyMMddHHmmss");
            if (i < listOfFiles.size() - 1)
                startDates += ",";
        }
        String serverURL = FMSAppConfiguration.EndPointUri + "api/trackingAPI/VerifyUpload/startDates=" + startDates;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(serverURL);
            // A local connection that hides the hub field con inside this method.
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.connect();
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String inputString;
            response = new StringBuilder();
            while ((inputString = br.readLine()) != null) {
                response.append(inputString);
            }
            br.close();
            isr.close();
        } catch (IOException e) {
            e.printStackTrace();
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "verifyUpload()", e, LogExecutor.getFormatedValuesOfParameters("verifyUpload", serverURL));
        }

        JSONArray uploadedData = new JSONArray();
        try {
            JSONTokener tokener = new JSONTokener(response.toString());
            uploadedData = new JSONArray(tokener.nextValue().toString());
        } catch (JSONException e) {
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "verifyUpload()", e, LogExecutor.getFormatedValuesOfParameters("verifyUpload", serverURL));
            e.printStackTrace();
            // No readable answer (e.g. the request failed): no packet is known to be uploaded, so each one is sent.
            for (int i = 0; i < listOfFiles.size(); i++)
                uploadedData.put(0);
        }
        return uploadedData;
    }

    /**
     * Hands the snapshot work to whatever receives SNAPSHOT_INTENT. It passes the endpoint, the
     * camera source, the request id and the whole Cameras map. The broadcast is app-wide, not
     * local.
     */
    private void uploadSnapshot(int id, int source) {
        Intent uploadSnapshotIntent = new Intent();

        uploadSnapshotIntent.putExtra("EndPointURI", FMSAppConfiguration.EndPointUri);
        uploadSnapshotIntent.putExtra("cameraSource", source);
        uploadSnapshotIntent.putExtra("id", id);
        uploadSnapshotIntent.putExtra("Cameras", FMSAppConfiguration.Cameras);
        uploadSnapshotIntent.setAction("SNAPSHOT_INTENT");

        sendBroadcast(uploadSnapshotIntent);
    }

    /**
     * Plain GET with 15-second connect and read timeouts. The lines of the body are joined without
     * separators. A malformed URL, an I/O error or an HTTP error status, which makes
     * getInputStream throw, all return an empty builder.
     */
    private StringBuilder connectAndGetTheRequests(String serverURL, String serialNumber) {
        String endPointURI = serverURL + serialNumber;
        StringBuilder response = new StringBuilder();
        try {
            URL url = new URL(endPointURI);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.connect();
            InputStreamReader isr = new InputStreamReader(con.getInputStream());
            BufferedReader br = new BufferedReader(isr);
            String inputString;
            response = new StringBuilder();
            while ((inputString = br.readLine()) != null) {
                response.append(inputString);
            }
            br.close();
            isr.close();
            return response;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "connectAndGetTheRequests()", e, LogExecutor.getFormatedValuesOfParameters("connectAndGetTheRequests", serverURL, serialNumber));
        } catch (IOException e) {
            e.printStackTrace();
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "connectAndGetTheRequests()", e, LogExecutor.getFormatedValuesOfParameters("connectAndGetTheRequests", serverURL, serialNumber));
        }
        return response;
    }

    /**
     * Collects the recorded packets covering startDate to endDate for one source, ordered by start
     * time. The start is moved back by baseDuration−1, so a packet that began shortly before
     * startDate and still covers it is included. At most two hour folders are scanned: the one of
     * the shifted start and, when isSameParent says they differ, the one of endDate.
     */
    private ArrayList<String> getRequiredFiles(Date startDate, Date endDate, int source, int baseDuration) throws FMSDate.PathNotValidException, ParseException {
        Date shiftedStartDate = FMSDate.shiftDate(startDate, -(baseDuration - 1));
        ArrayList<String> paths = new ArrayList<>();
        // Keys are the packet start dates, so paths come out in time order. Two files with the
        // same start date keep only the path read last.
        TreeMap<Date, String> found = new TreeMap<>(); // by date: listFiles gives no order
        int folderCount = 1;
        if (!FMSDate.isSameParent(shiftedStartDate, endDate, source, FMSStorageManager.getMainDirectory())) {
            folderCount = 2;
        }

        for (int i = 0; i < folderCount; i++) {
            Date date = new Date();
            if (i == 0) {
                date = shiftedStartDate;
            } else if (i == 1) {
                date = endDate;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so 1 is added to match the month folder names.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(FMSAppConfiguration.RECORDING_MEMORY_PATH).append("/");
            strBuilder.append(FMSStorageManager.getMainDirectory()).append("/").append(source).append("/");
            // Folder layout: <recording path>/<main dir>/<source>/<year>/<month>/<day>/<hour>. For
            // source 4 at hour 9 the path ends in /4/<year>/<month>/<day>/9.
            strBuilder.append(year).append("/").append(month).append("/").append(day).append("/").append(hour);

            File folder = new File(strBuilder.toString());
            if (folder.exists()) {
                File files[] = folder.listFiles();
                for (File file : files) {
                    Date fileDate = FMSDate.convertPathToDate(file.getAbsolutePath());
                    if (FMSDate.isBetween(shiftedStartDate, endDate, fileDate)) {
                        found.put(fileDate, file.getAbsolutePath());
                    }
                }
            }
        }
        paths.addAll(found.values());

        if (!paths.isEmpty() && !FMSDate.isBetween(shiftedStartDate, endDate, FMSDate.convertPathToDate(paths.get(0)))) {
            paths.remove(0);
        }

        return paths;
    }

    /**
     * Uploads the packets of one recording request and returns whether the request loop may go on.
     * It returns false only when no packet was found while temp recordings still exist. In that
     * case a sync is started so those recordings get their final names, and the request is left
     * for a later pass.
     */
    private boolean doUploadVideo(int id, Date startDate, Date endDate, int baseDuration, int source) throws BaseXDurationException, FMSDate.PathNotValidException, ParseException {
        // A packet length of zero or less cannot place any packet in time, so the request is
        // rejected before any file is read.
        if (baseDuration <= 0) {
            throw new BaseXDurationException();
        }
        ArrayList<String> listOfFiles;
        listOfFiles = getRequiredFiles(startDate, endDate, source, baseDuration);
        int totalNumberOfPackets = listOfFiles.size();
        if (totalNumberOfPackets == 0) {

            try {
                File tempFileDir = new File(FMSAppConfiguration.RECORDING_MEMORY_PATH + "/" + FMSStorageManager.getTempDirectory());
                if (tempFileDir.exists()) {
                    syncDateTime();
                    return false;
                } else {
                    // With no packets and no temp recordings, the device reports index 0 and count
                    // 0, meaning there is nothing to send for this request.
                    UploadVideo(null, String.valueOf(id), String.valueOf(0), String.valueOf(0));
                }
            } catch (IOException e) {
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("UploadVideo", "null", String.valueOf(id), String.valueOf(0), String.valueOf(0)));
            }


        } else {
            JSONArray uploadedData = verifyUpload(id, listOfFiles);
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "doUploadVideo()", null, "requested packets: " + listOfFiles.toString() + " already uploaded:" + uploadedData);
            // The test is made on the reply's text: the uploads run when a 0 appears in it.
            // Otherwise every packet is already on the server and count −2 is reported.
            if (uploadedData.toString().contains("0")) {
                // uplodedPackets counts packets that went through or were already on the server,
                // while currentPacketArrayIndex counts every packet. With three files and a
                // failure on the second, the counts end at 2 and 3, so count −1 is reported
                // afterwards.
                int currentPacketArrayIndex = 0, uplodedPackets = 0;
                for (String fullPath : listOfFiles) {
                    try {
                        // The index into the server's reply is the same as the file's position in
                        // listOfFiles, because both come from the same list.
                        if (uploadedData.getInt(currentPacketArrayIndex) == 0) {
                            UploadVideo(fullPath, String.valueOf(id), String.valueOf(currentPacketArrayIndex), String.valueOf(totalNumberOfPackets));
                        }
                        uplodedPackets++;
                        currentPacketArrayIndex++;
                    } catch (FileNotFoundException e) {
                        currentPacketArrayIndex++;
                        Log.d("doUploadVideo", "FileNotFoundException");
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("doUploadVideo", fullPath, String.valueOf(id), String.valueOf(currentPacketArrayIndex), String.valueOf(totalNumberOfPackets)));
                    } catch (MalformedURLException e) {
                        currentPacketArrayIndex++;
                        Log.e("doUploadVideo", "URL error: " + e.getMessage(), e);
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("doUploadVideo", fullPath, String.valueOf(id), String.valueOf(currentPacketArrayIndex), String.valueOf(totalNumberOfPackets)));
                    } catch (SocketException e) {
                        currentPacketArrayIndex++;
                        Log.e("doUploadVideo", "Socket error: " + e.getMessage(), e);
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("doUploadVideo", fullPath, String.valueOf(id), String.valueOf(currentPacketArrayIndex), String.valueOf(totalNumberOfPackets)));
                    } catch (IOException e) {
                        currentPacketArrayIndex++;
                        Log.e("doUploadVideo", "IO error: " + e.getMessage(), e);
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("doUploadVideo", fullPath, String.valueOf(id), String.valueOf(currentPacketArrayIndex), String.valueOf(totalNumberOfPackets)));
                    } catch (JSONException e) {
                        currentPacketArrayIndex++;
                        e.printStackTrace();
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("doUploadVideo", fullPath, String.valueOf(id), String.valueOf(currentPacketArrayIndex), String.valueOf(totalNumberOfPackets)));
                    }
                }
                if (uplodedPackets != currentPacketArrayIndex)
                    try {
                        UploadVideo(null, String.valueOf(id), String.valueOf(0), String.valueOf(-1));
                    } catch (IOException e) {
                        LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("UploadVideo", "null", String.valueOf(id), String.valueOf(currentPacketArrayIndex), String.valueOf(-1)));
                    }
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "doUploadVideo()", null, "request (" + id + ") has Finished. " + listOfFiles.size() + " file(s) has been proceeded");
            } else {
                try {
                    UploadVideo(null, String.valueOf(id), String.valueOf(0), String.valueOf(-2));
                } catch (IOException e) {
                    e.printStackTrace();
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, getClass().getSimpleName(), "doUploadVideo()", e, LogExecutor.getFormatedValuesOfParameters("UploadVideo", "null", String.valueOf(id), String.valueOf(0), String.valueOf(-2)));
                }
            }
        }
        return true;
    }

    /**
     * Sends one packet, or a status marker when path is null, to UploadRecordingPacketWithDates.
     * The URL carries the request id, the packet index and count, and the packet's start and end.
     * The end is the start shifted by BASEX_DURATION. For a marker both dates are the current
     * time.
     */
    private void UploadVideo(String path, String id, String index, String count) throws IOException {
        File file = null;
        HttpFileUpload hfu = null;
        try {
            String url = FMSAppConfiguration.EndPointUri + "api/trackingAPI/UploadRecordingPacketWithDates/cameraRecordingId=" + id + "/packetIndex=" + index + "/packetCount=" + count;
            String startDate = "", endDate = "";
            if (path != null) {
                Date sDate = FMSDate.convertPathToDate(path);
                Date eDate = FMSDate.shiftDate(sDate, FMSAppConfiguration.BASEX_DURATION);
                startDate = FMSDate.getFormattedStringDate(sDate, "yyyyMMddHHmmss");
                endDate = FMSDate.getFormattedStringDate(eDate, "yyyyMMddHHmmss");
            } else {
                startDate = FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss");
                endDate = FMSDate.getFormattedStringDate(new Date(), "yyyyMMddHHmmss");
            }
            // A null path sends no file stream, only the URL with its index and count values.
            file = path != null ? new File(path) : null;
            hfu = new HttpFileUpload(url + "/startDate=" + startDate + "/endDate=" + endDate, "my file title", "my file description");
        } catch (FMSDate.PathNotValidException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (file != null & hfu != null && !path.isEmpty())
            hfu.Send_Now(new FileInputStream(file));
        else
            hfu.Send_Now(null);
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "UploadVideo()", null, "Video : " + path + " has uploaded");
    }

    /**
     * Parses 14-digit yyyyMMddHHmmss text. The English locale keeps parsing the same whatever the
     * device's language. SimpleDateFormat.parse reads from the start and throws ParseException
     * when no date can be read there.
     */
    public Date formatStringToDate(String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
        return sdf.parse(date);
    }

    /**
     * Only logs the selected and available audio devices. Routing is left to AppRTCAudioManager.
     */
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        String message = "onAudioManagerDevicesChanged: " + availableDevices + "  "
                + "selected: " + device;
        Log.d(TAG, message);
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "onAudioManagerDevicesChanged", null, message);
    }

    /**
     * A single observer shared by every peer connection createPeer makes. Its callbacks therefore
     * read the current connectionId and peerConnection fields, not the ones of the connection that
     * fired the event.
     */
    PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Log.d("RTCAPP", "onSignalingChange:" + signalingState.toString());
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            // Any state other than closed, disconnected or failed, such as new, checking or
            // connected, counts as busy. checkVoiceCall then reports "f" to the next caller.
            if(!iceConnectionState.equals(PeerConnection.IceConnectionState.CLOSED)&&!iceConnectionState.equals(PeerConnection.IceConnectionState.DISCONNECTED)&&!iceConnectionState.equals(PeerConnection.IceConnectionState.FAILED))
            {
                onAnotherCall=true;
            }else
            {   Log.e(TAG,peerConnection.iceConnectionState().name()+"  "+ iceConnectionState.name());
                onAnotherCall=false;
            }

            Log.d("RTCAPP", "onIceConnectionChange:" + iceConnectionState.toString());
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Log.d(TAG, "onIceConnectionReceivingChange");
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {

        }

        // Each gathered local candidate is sent to the caller as {sdpMid, sdpMLineIndex,
        // candidate}, the same shape the AcceptIce handler parses. It is sent even when building
        // the JSON failed, in which case the object may be incomplete.
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(SDP_MID, iceCandidate.sdpMid);
                jsonObject.put(SDP_M_LINE_INDEX, iceCandidate.sdpMLineIndex);
                jsonObject.put(CANDIDATE, iceCandidate.sdp);
                Log.d(TAG, "local");
                Log.d(TAG, jsonObject.getString(SDP_MID));
                Log.d(TAG, jsonObject.getInt(SDP_M_LINE_INDEX) + "");
                Log.d(TAG, jsonObject.getString(CANDIDATE));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            List<String> param = new ArrayList<>(3);
            param.add(connectionId);
            param.add(jsonObject.toString());
            hub.Invoke(SEND_ICE_CANDIDATE, param, generalHubInvokeCallback);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {

        }

        @Override
        public void onAddStream(MediaStream mediaStream) {

            Log.e(TAG,"onAddStream");

            // Remote media reaches gotRemoteStream, which looks at its audio.
            gotRemoteStream(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
            Log.d(TAG, "onRemoveStream");
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
            Log.d(TAG, "onDataChannel");
        }

        @Override
        public void onRenegotiationNeeded() {
            Log.d(TAG, "onRenegotiationNeeded");
        }

        @Override
        public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
            Log.e(TAG, "onAddTrack");
        }
    };

    /**
     * Observer for applying the caller's offer. A successful set starts the answer.
     */
    SdpObserver remoteSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.e(TAG, "onCreateSuccess remoteSdpObserver");
        }

        @Override
        public void onSetSuccess() {
            // remote offer applied, answer with audio
            MediaConstraints answerConstraints = new MediaConstraints();
            // The answer asks to receive audio from the caller.
            answerConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            peerConnection.createAnswer(answerSdpObserver, answerConstraints);
            Log.e(TAG, "onSetSuccess remoteSdpObserver");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.e(TAG, "onCreateFailure remoteSdpObserver");
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, s + "onSetFailure remoteSdpObserver");
        }
    };

    /**
     * Observer for creating the answer. On success the answer is set as the local description and
     * sent to the caller as {"type":"answer","sdp":…} through sendAnswer.
     */
    SdpObserver answerSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.e(TAG, "onCreateSuccess answerSdpObserver");
            // The answer becomes the local description before it is sent. The peer connection
            // starts gathering candidates from that point, and onIceCandidate forwards them.
            peerConnection.setLocalDescription(localSdpObserver, sessionDescription);
            List<String> params = new ArrayList<>(2);
            JSONObject answer = new JSONObject();
            try {
                answer.put("type", "answer");
                answer.put(SDP, sessionDescription.description);
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
            params.add(connectionId);
            params.add(answer.toString());
            hub.Invoke(SEND_VOICE_ANSWER, params, generalHubInvokeCallback);
        }

        @Override
        public void onSetSuccess() {
            Log.e(TAG, "onSetSuccess answerSdpObserver");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.e(TAG, s + " onCreateFailure answerSdpObserver");
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, s + " onCreateFailure answerSdpObserver");
        }
    };

    /**
     * Observer for setting the local answer. Its callbacks only log.
     */
    SdpObserver localSdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            Log.e(TAG, "onCreateSuccess localSdpObserver");
        }

        @Override
        public void onSetSuccess() {
            Log.e(TAG, "onSetSuccess localSdpObserver");
        }

        @Override
        public void onCreateFailure(String s) {
            Log.e(TAG, s + " onCreateFailure localSdpObserver");
        }

        @Override
        public void onSetFailure(String s) {
            Log.e(TAG, s + "  onSetFailure localSdpObserver");
        }
    };

    /**
     * Creates a peer connection with one STUN and one TURN server using fixed credentials,
     * attaches the shared local audio stream and returns it. The caller stores the result in the
     * field. It needs the factory, which exists only when voice calls are enabled.
     */
    PeerConnection createPeer() {
        List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
        peerIceServers.add(new PeerConnection.IceServer("stun:numb.viagenie.ca", "caller@mail.example", "YOUR_TURN_PASSWORD"));
        peerIceServers.add(new PeerConnection.IceServer("turn:numb.viagenie.ca", "caller@mail.example", "YOUR_TURN_PASSWORD"));
        PeerConnection peerConnection = peerConnectionFactory.createPeerConnection(peerIceServers, new MediaConstraints(), peerConnectionObserver);
        peerConnection.addStream(localMediaStream);
        Log.d(TAG, localMediaStream.toString());
        return peerConnection;
    }

    /**
     * Builds the microphone source and track with empty constraints, so none of the goog*
     * processing keys are set here. Both objects are kept in fields, and the enabled track is
     * returned for the local stream.
     */
    private AudioTrack createAudioTrack() {

        Log.d(TAG, "Disabling audio processing");
        MediaConstraints mediaConstraints = new MediaConstraints();

        // create an AudioSource instance
        localAudioSource = peerConnectionFactory.createAudioSource(mediaConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, localAudioSource);
        localAudioTrack.setEnabled(true);
        return localAudioTrack;
    }

    /**
     * Reads the first audio track only when the stream has one, because getFirst on an empty list
     * would throw.
     */
    private void gotRemoteStream(MediaStream stream) {
        if (stream.audioTracks.size() > 0) {
            AudioTrack audioTrack =  stream.audioTracks.getFirst();
        }
    }

    /**
     * Live-stream services report an opened stream through ACTION_STREAM_OPENED_BROADCAST. This
     * receiver passes the client id from the broadcast to the hub's streamOpened method so the
     * viewer learns the stream is up.
     */
    public class StreamOpenedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!TextUtils.equals(intent.getAction(), ACTION_STREAM_OPENED_BROADCAST))
                return;

            List<String> params = new ArrayList<>(1);
            params.add(intent.getStringExtra(EXTRA_CLIENT_CONNECTION_ID));
            hub.Invoke(STREAM_OPENED, params, generalHubInvokeCallback);

        }
    }

    /**
     * A change to the device clock makes the earlier offset wrong, so a fresh sync runs at once
     * and rebroadcasts the offset.
     */
    public class TimeHasChanged extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
                Log.e("TimeChanged", "The time has changed, Calling SyncDate again");
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "onReceive()", null, "Time of Device has changed. preparing to SyncDate");
                syncDateTime();
            }
        }
    }

    /**
     * Runs the request loop in checkRequest off the main thread, because it does blocking network
     * and file work. Tasks started with execute() run one after another on AsyncTask's shared
     * serial executor.
     */
    private class UploaderTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Set here as well, because the periodic timer starts this task without setting the
            // flag first. Clearing it afterwards lets the next timer tick or recording push start
            // again.
            isUploading = true;
            checkRequest(FMSAppConfiguration.DEVICE_SERIAL, FMSAppConfiguration.BASEX_DURATION);
            isUploading = false;
            return null;
        }
    }
}
