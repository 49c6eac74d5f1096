/*
 * Gets the device configuration through two chained blocking fetches and falls back to values
 * saved in SharedPreferences. build first runs InitialService on a thread. Only when that reports
 * NEW_DATA does it run RestfulService against CameraInitialConfiguration.DeploymentEndPointUri
 * plus a serial sub-path. A fresh result is copied from NVRConfiguration into FMSAppConfiguration
 * and saved. A failure at either stage instead reloads the saved copy into FMSAppConfiguration,
 * and either path then passes the cameras to CamerasSetting. build folds both outcomes into one
 * StatesOfFetchingDataFromWebServices code, which reConnectAgain broadcasts and uses to decide
 * whether to retry.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.media.fms_tech.EagleEye.EagleEyeApplication;
import com.media.fms_tech.EagleEye.FMSAppConfiguration;

import java.util.Map;
import java.util.Set;

import static com.media.fms_tech.EagleEye.ConfigurationManagement.StatesOfFetchingDataFromWebServices.*;

public class MyBuilder {
    public static final String URL = "https://resources.vendor.example:446/InitialConfigurationService/InitialConfigurationService.svc";
    private final String NAME_SPACE = "http://tempuri.org/";
    private final String METHOD_NAME = "GetNVRInitialConfiguration";
    private final String SOAP_ACTION = NAME_SPACE + "IInitialConfigurationService" + "/"
            + METHOD_NAME;
    /**
     * Appended to CameraInitialConfiguration.DeploymentEndPointUri to form RestfulService's base
     * URL; RestfulService then appends the serial, so the path ends in
     * GetNVRConfiguration/serial=<serial>.
     */
    private final String SUB_URI = "api/TrackingAPI/GetNVRConfiguration/serial=";


    private InitialService initialService;
    private Thread initialServiceThread;
    private RestfulService restfulService;
    private Thread resfulServiceThread;
    private SharedPreferences sharedPreferences;
    /**
     * Name of the private preferences file; it holds the scalar keys written by
     * updateSharedPreference and one String entry per camera under a key of the form ID<number>.
     */
    public static final String SAVED_CAMERA_PREFERENCES = "ConfigSetting";
    /**
     * 150 * 1000 ms, so reConnectAgain retries every 150 seconds.
     */
    public static final long TIME_TO_RE_CONNECT_TO_WEB_SERVICES = 150 * 1000; /*2 and a mid minute*/
    static final long TWO_AND_A_HALF_MINUTES = 150 * 1000;
    private static final String WEB_SERVICES_INTENT = "WebServicesIntent";
    private static final String ParameterNameOfWebServiceIntent = "resultOfWebServices";
    /**
     * Kept in a field so the anonymous onTick can cancel its own timer.
     */
    CountDownTimer timer;


    /**
     * Runs both fetches synchronously on the caller's thread, because each worker thread is joined
     * right after it starts. Returns a combined code, NULL_VAL, or 0 for a state not matched
     * below. Example: first stage NEW_DATA, second FAILED and a complete saved file gives
     * NEW_DATA_THEN_OLD_DATA (6); the same with an empty file gives NEW_DATA_THEN_FAILED (8).
     */
    private int build(final Context context, final String serialOfDevice) {
        sharedPreferences = context.getSharedPreferences(SAVED_CAMERA_PREFERENCES, Context.MODE_PRIVATE);
        final CamerasSetting camerasSetting = new CamerasSetting();
        int stateAfterFetchingDateFromWebServices;
        initialService = InitialService.getInstance();
        final Context appContext = EagleEyeApplication.getAppContext();
        try {
            PackageManager manager = appContext.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    appContext.getPackageName(), 0);
            final String version = info.versionName;
             final String android_id = Settings.Secure.getString(EagleEyeApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            initialServiceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    initialService.getConfigFromWebService(serialOfDevice, version, android_id);
                }
            }, "InitialConfidThread");
            initialServiceThread.start();
        } catch (PackageManager.NameNotFoundException e) {


            e.printStackTrace();
        }

        try {
            // Joining before reading the static stateOfFetchedConfiguration makes the worker's
            // writes visible here, since Thread.join establishes happens-before.
            initialServiceThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Only NEW_DATA from the first stage opens the second fetch; its base URL is read from
        // CameraInitialConfiguration.DeploymentEndPointUri at this point.
        if (InitialService.stateOfFetchedConfiguration == NEW_DATA) {

            restfulService = RestfulService.getInstance(CameraInitialConfiguration.DeploymentEndPointUri + SUB_URI);
            resfulServiceThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    restfulService.getConfigFromWebService(serialOfDevice);
                }
            }, "RestfulThread");
            resfulServiceThread.start();
            try {
                resfulServiceThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // updateFMS_APP_CONFIG must run before updateSharedPreference, which saves from
            // FMSAppConfiguration rather than NVRConfiguration; cameras are adjusted last, after
            // removed cameras are pruned from the file.
            if (RestfulService.stateOfFetchedConfiguration == NEW_DATA) {
                updateFMS_APP_CONFIG();
                updateSharedPreference(sharedPreferences);
                camerasSetting.checkAdjustingCamera(FMSAppConfiguration.Cameras);
                stateAfterFetchingDateFromWebServices = NEW_DATA_THEN_NEW_DATA;

            } else if (RestfulService.stateOfFetchedConfiguration == NULL_VAL) {
                stateAfterFetchingDateFromWebServices = NEW_DATA_THEN_NUL_VAL;
            } else if (RestfulService.stateOfFetchedConfiguration == FAILED) {
                // getLastSharedPreference overwrites FMSAppConfiguration from the file even when
                // it returns false; only a complete saved set leads to camera adjustment.
                if (getLastSharedPreference(sharedPreferences)) {
                    camerasSetting.checkAdjustingCamera(FMSAppConfiguration.Cameras);
                    stateAfterFetchingDateFromWebServices = NEW_DATA_THEN_OLD_DATA;
                } else {
                    stateAfterFetchingDateFromWebServices = NEW_DATA_THEN_FAILED;
                }

            } else {
                // Any other second-stage state yields 0, which reConnectAgain treats as final.
                stateAfterFetchingDateFromWebServices = 0;
            }
        } else {
            // An empty first response is returned unchanged as NULL_VAL (4), with no fallback, and
            // stops reConnectAgain.
            if (InitialService.stateOfFetchedConfiguration == NULL_VAL) {
                stateAfterFetchingDateFromWebServices = NULL_VAL;
            }
            else if (InitialService.stateOfFetchedConfiguration == FAILED) {

                // A failed first stage skips the second fetch and falls back to saved values:
                // FAILED_THEN_OLD_DATA (9) when they are complete, else FAILED_THEN_FAILED (10),
                // which keeps retrying.
                if (getLastSharedPreference(sharedPreferences)) {
                    camerasSetting.checkAdjustingCamera(FMSAppConfiguration.Cameras);
                    stateAfterFetchingDateFromWebServices = FAILED_THEN_OLD_DATA;

                } else {
                    stateAfterFetchingDateFromWebServices = FAILED_THEN_FAILED;
                }
            }
            else {
                stateAfterFetchingDateFromWebServices = 0;
            }
        }


        return stateAfterFetchingDateFromWebServices;
    }

    /**
     * Calls build every 150 s and broadcasts each result locally under WEB_SERVICES_INTENT. The
     * timer keeps running only for NEW_DATA_THEN_FAILED, FAILED_THEN_FAILED and
     * NEW_DATA_THEN_NUL_VAL. Any other result, including 0 and NULL_VAL, cancels it. With
     * Long.MAX_VALUE as the total time, onFinish is never reached in practice. The timer ticks on
     * the calling thread's looper and build blocks it, so MainActivity calls this on its own
     * HandlerThread.
     */
    public void reConnectAgain(final Context context, final String serial) {
        timer = new CountDownTimer(Long.MAX_VALUE, TIME_TO_RE_CONNECT_TO_WEB_SERVICES) {
            @Override
            public void onTick(long millisUntilFinished) {

                Log.e("Re-Connecting", "I am reconnecting to Web services now");
                int result = build(context, serial);
                // Every result, including the one that cancels the timer, is broadcast before the
                // cancel decision.
                Intent intent = new Intent(WEB_SERVICES_INTENT);
                intent.putExtra(ParameterNameOfWebServiceIntent,result);
                LocalBroadcastManager.getInstance( context).sendBroadcast(intent);
                if (result == NEW_DATA_THEN_FAILED || result == FAILED_THEN_FAILED || result == NEW_DATA_THEN_NUL_VAL) {

                } else {
                    Log.e("Canceling", "I am Canceling the timer now");
                    timer.cancel();
                }
            }

            @Override
            public void onFinish() {
            }
        };
        timer.start();
    }

    /**
     * Copies the parsed values into FMSAppConfiguration under its own names; for example,
     * RecordingDuration becomes BASEX_DURATION. Cameras is assigned by reference, so both classes
     * then share one map.
     */
    private void updateFMS_APP_CONFIG() {

        FMSAppConfiguration.EndPointUri = CameraInitialConfiguration.DeploymentEndPointUri;
        FMSAppConfiguration.SignalingURL = CameraInitialConfiguration.SignalingServerIP;
        FMSAppConfiguration.MAX_STORAGE_PERCENTAGE = NVRConfiguration.MaxStoragePercentage;
        FMSAppConfiguration.Cameras = NVRConfiguration.Cameras;
        FMSAppConfiguration.BASEX_DURATION = NVRConfiguration.RecordingDuration;
        FMSAppConfiguration.WOWZA_ENGIN_URL = NVRConfiguration.WowzaURL;
        FMSAppConfiguration.WOWZA_APPLICATION_NAME = NVRConfiguration.WowzaAppID;
        FMSAppConfiguration.STREAMING_SERVER_USER = NVRConfiguration.streamingServerUser;
        FMSAppConfiguration.STREAMING_SERVER_PASSWORD = NVRConfiguration.streamingServerPassword;
        FMSAppConfiguration.DEVICE_SERIAL = NVRConfiguration.Serial;
        FMSAppConfiguration.TRACK_DEVICE_ID = NVRConfiguration.DeviceId;
        FMSAppConfiguration.RECORDING_MEMORY_TYPE = NVRConfiguration.StorageType;
        FMSAppConfiguration.ENABLE_VOICE_CALL = NVRConfiguration.EnableVoiceCall;

    }

    /**
     * String.matches needs the whole key to fit: ID12 passes, while ID, ID1a or id12 fail. This
     * separates camera entries from the scalar keys in the same file.
     */
    private boolean isShapeOfKeyValid(String key) {
        return key.matches("ID[\\d]+");
    }

    /**
     * Deletes saved camera entries whose key is absent from the current map and leaves scalar keys
     * alone. Example: saved ID1 and ID2 with a current map of only ID1 removes ID2. It commits its
     * own editor, separate from the caller's pending one.
     */
    private void removeAdditionalCameraConfig(Map<String, StringBuilder> current, SharedPreferences shared) {
        Map<String, ?> fromSharedPreference = shared.getAll();
        SharedPreferences.Editor editor = shared.edit();
        Set<String> sharedValues = fromSharedPreference.keySet();
        for (String key : sharedValues) {
            if (isShapeOfKeyValid(key)) {
                if (!current.containsKey(key)) {
                    editor.remove(key);
                }
            }
        }
        editor.commit();
    }

    /**
     * The key names here must match the ones read in getLastSharedPreference. Cameras no longer
     * configured are removed; CamerasSetting writes each current camera once it is adjusted, since
     * it compares the new configuration with the one saved under the same key.
     */
    private void updateSharedPreference(SharedPreferences shared) {
        SharedPreferences.Editor editor = shared.edit();
        editor.putString("EndPointURI", FMSAppConfiguration.EndPointUri);
        editor.putString("SignalingURI", FMSAppConfiguration.SignalingURL);
        editor.putInt("MaxPercentage", FMSAppConfiguration.MAX_STORAGE_PERCENTAGE);
        editor.putInt("BaseX", FMSAppConfiguration.BASEX_DURATION);
        removeAdditionalCameraConfig(FMSAppConfiguration.Cameras, shared);
        editor.putString("WowzaEngineURL", FMSAppConfiguration.WOWZA_ENGIN_URL);
        editor.putString("WowzaApplicationID", FMSAppConfiguration.WOWZA_APPLICATION_NAME);
        editor.putString("streamingServerUser", FMSAppConfiguration.STREAMING_SERVER_USER);
        editor.putString("streamingServerPassword", FMSAppConfiguration.STREAMING_SERVER_PASSWORD);
        editor.putString("DeviceSerial", FMSAppConfiguration.DEVICE_SERIAL);
        editor.putString("TrackID", FMSAppConfiguration.TRACK_DEVICE_ID);
        editor.putInt("RecordingMemoryType", FMSAppConfiguration.RECORDING_MEMORY_TYPE);
        editor.putBoolean("EnableVoiceCall", FMSAppConfiguration.ENABLE_VOICE_CALL);
        editor.commit();
    }

    /**
     * Merges every saved camera entry into FMSAppConfiguration.Cameras, adding or replacing by
     * key; entries already in the map with no saved counterpart stay. The cast requires each
     * camera value to have been stored as a String.
     */
    private void getCamerasObjectFromSharedPreference(SharedPreferences shared) {
        Map<String, ?> fromSharedPreference = shared.getAll();
        Set<String> values = fromSharedPreference.keySet();
        for (String key : values) {
            if (isShapeOfKeyValid(key)) {
                String cameraValue = (String) fromSharedPreference.get(key);
                FMSAppConfiguration.Cameras.put(key, new StringBuilder(cameraValue));
            }
        }

    }

    /**
     * Returns false at once for an empty file. Otherwise each key is read with an empty string or
     * -1 marking absence, and the result is true only when no marker remains; EnableVoiceCall is
     * not checked, since false is valid. Example: a file without TrackID yields false, yet the
     * other fields are already overwritten.
     */
    private boolean getLastSharedPreference(SharedPreferences shared) {
        if (shared.getAll().size() == 0) {
            return false;
        }
        FMSAppConfiguration.EndPointUri = shared.getString("EndPointURI", "");
        FMSAppConfiguration.SignalingURL = shared.getString("SignalingURI", "");
        FMSAppConfiguration.MAX_STORAGE_PERCENTAGE = shared.getInt("MaxPercentage", -1);
        getCamerasObjectFromSharedPreference(shared);
        FMSAppConfiguration.WOWZA_ENGIN_URL = shared.getString("WowzaEngineURL", "");
        FMSAppConfiguration.WOWZA_APPLICATION_NAME = shared.getString("WowzaApplicationID", "");
        FMSAppConfiguration.STREAMING_SERVER_USER = shared.getString("streamingServerUser", "");
        FMSAppConfiguration.STREAMING_SERVER_PASSWORD = shared.getString("streamingServerPassword", "");
        FMSAppConfiguration.BASEX_DURATION = shared.getInt("BaseX", -1);
        FMSAppConfiguration.DEVICE_SERIAL = shared.getString("DeviceSerial", "");
        FMSAppConfiguration.TRACK_DEVICE_ID = shared.getString("TrackID", "");
        FMSAppConfiguration.RECORDING_MEMORY_TYPE = shared.getInt("RecordingMemoryType", -1);
        FMSAppConfiguration.ENABLE_VOICE_CALL = shared.getBoolean("EnableVoiceCall", false);

        boolean areAllConfigValid = !FMSAppConfiguration.EndPointUri.equals("") && !FMSAppConfiguration.STREAMING_SERVER_USER.equals("") && !FMSAppConfiguration.STREAMING_SERVER_PASSWORD.equals("") && !FMSAppConfiguration.SignalingURL.equals("") && FMSAppConfiguration.MAX_STORAGE_PERCENTAGE != -1 && !FMSAppConfiguration.WOWZA_ENGIN_URL.equals("") && !FMSAppConfiguration.WOWZA_APPLICATION_NAME.equals("") && FMSAppConfiguration.BASEX_DURATION != -1 && !FMSAppConfiguration.DEVICE_SERIAL.equals("") && !FMSAppConfiguration.TRACK_DEVICE_ID.equals("") && FMSAppConfiguration.RECORDING_MEMORY_TYPE != -1 && FMSAppConfiguration.Cameras != null;
        return areAllConfigValid;


    }


}
