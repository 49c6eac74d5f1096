/*
 * Keeps cameras at their intended settings by comparing each camera's current settings string with
 * the copy last stored in SharedPreferences under the same key. A settings string is split on ';'
 * into a CameraConfiguration, whose recording JSON supplies the adjustment URL. When the two
 * differ, or nothing usable is stored, an authenticated GET is sent to that URL. The new string is
 * stored only when the reply code is 200, so an unchanged camera is not commanded again and a
 * failed command is retried on the next check. checkAdjustingCamera does all of this on its own
 * HandlerThread, which quits once every entry has been handled.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.media.fms_tech.EagleEye.EagleEyeApplication;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is responsible to changed the settings of cameras and re-setting (fixing) them again if
 * configuration changed.
 * it uses a field called "CameraAdjustmentCommand" which holds URL that will changed cameras settings.
 *
 */
public class CamerasSetting {

    /**
     * Returns null both when the key is absent and when the stored string cannot be parsed (that
     * exception is only printed). Through compareCameraObjectIsEqual(null) returning false, either
     * case counts as "update needed".
     */
    private CameraConfiguration getCameraConfigurationFromShared(SharedPreferences settings_shared,
                                                                 String sourceKey)
            throws JSONException {

        String settings = settings_shared.getString(sourceKey, null);
        if (settings == null) return null;
        CameraConfiguration cameraConfiguration = null;
        try {
            // The stored form written by toString has an eighth field, adjustmentURL, which this
            // parser ignores because it reads only indexes 0 to 6.
            cameraConfiguration = createInstanceOfCameraConfiguration(sourceKey, settings);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cameraConfiguration;
    }


    /**
     * True when no stored configuration can be read, or when any compared field differs from the
     * stored one.
     */
    private boolean isUpdateNeededForCameraSetting(CameraConfiguration cameraConfiguration,
                                                   SharedPreferences settings_shared , String sourceKey)
            throws JSONException
    {
        CameraConfiguration cameraSettings = getCameraConfigurationFromShared(settings_shared,sourceKey);
        return !cameraConfiguration.compareCameraObjectIsEqual(cameraSettings);

    }
    private void saveCameraConfiguration(CameraConfiguration cameraConfiguration,
                                         SharedPreferences settings_shared,String sourceKey){
        // commit writes synchronously, which is acceptable here because the only caller runs on
        // the adjustment thread, not the main thread.
        SharedPreferences.Editor editor = settings_shared.edit();
        String settingString = cameraConfiguration.toString();
        editor.putString(sourceKey,settingString);
        editor.commit();
    }
    private void checkNeedForSettingUpdate(CameraConfiguration cameraConfiguration,
                                           SharedPreferences settings_shared, String sourceKey)
            throws JSONException {

        // The order matters: the camera is commanded first and the new string is saved second, so
        // a string is stored only for a configuration that was actually applied.
        if(isUpdateNeededForCameraSetting(cameraConfiguration,settings_shared,sourceKey)){
            int statusCodeOfCallingAPIForCameraSetting = re_setCameraConfigs(cameraConfiguration);
            // Any other code, including the 404 that re_setCameraConfigs returns for an
            // IOException, leaves the stored copy unchanged, so the same command is tried again on
            // the next call.
            if(statusCodeOfCallingAPIForCameraSetting == 200){
                saveCameraConfiguration(cameraConfiguration,settings_shared,sourceKey);
            }
        }
    }

    /**
     * Expects at least seven ';'-separated fields: source number, recording, streaming and
     * snapshot RTSP URIs, user name, password, and a recording JSON object. For example
     * "2;R;S;P;u;pw;{...}" gives source 2, rtspRecording "R" and password "pw", with the JSON
     * taken from element 6. Fewer fields throw ArrayIndexOutOfBoundsException, and a non-numeric
     * source throws NumberFormatException.
     */
    private CameraConfiguration createInstanceOfCameraConfiguration(String sourceKey , String settingString)
            throws JSONException
    {
        if(settingString==null) return null;
        String[] elements = settingString.split(";");
        int source = Integer.parseInt(elements[0]);
        String rtspRecording = elements[1];
        String rtspStreaming = elements[2];
        String rtspSnapshot = elements[3];
        String userName = elements[4];
        String password = elements[5];
        JSONObject recordingConfiguration = new JSONObject(elements[6]);
        // getString throws JSONException when the JSON has no CameraAdjustmentCommand key, so such
        // a camera is never adjusted.
        String adjustmentURL = recordingConfiguration.getString("CameraAdjustmentCommand");
        return new CameraConfiguration(sourceKey,source,rtspRecording,rtspStreaming,rtspSnapshot
                ,userName,password,recordingConfiguration,adjustmentURL);
    }
    /**
     * Returns at once. The map is read later on the worker thread, so the caller should not change
     * it until that task has finished.
     */
    public void checkAdjustingCamera(final Map<String, StringBuilder> cameras) {
        // A new thread is started for every call, and consecutive calls can overlap.
        final HandlerThread cameraAdjustmentThread = new HandlerThread("CameraAdjustmentThread");
        cameraAdjustmentThread.start();
        final Handler handler = new Handler(cameraAdjustmentThread.getLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A single preferences file holds every camera's last applied settings string,
                // keyed by the same key the camera has in the map.
                SharedPreferences settings_shared = EagleEyeApplication.getAppContext().getSharedPreferences(MyBuilder.SAVED_CAMERA_PREFERENCES, Context.MODE_PRIVATE);
                for (String sourceKey:cameras.keySet()) {
                    // The try sits inside the loop, so one malformed or unreachable camera is
                    // logged and skipped without stopping the others.
                    try {
                        StringBuilder settings = cameras.get(sourceKey);
                        // A null value in the map is skipped rather than treated as a changed
                        // configuration.
                        if(settings == null) continue;
                        CameraConfiguration cameraConfiguration =
                                createInstanceOfCameraConfiguration(sourceKey,settings.toString());
                        checkNeedForSettingUpdate(cameraConfiguration,settings_shared,sourceKey);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        LogExecutor.sendLogMessage(
                                LogExecutor.LogTypes.ERROR,
                                this.getClass().getSimpleName(),
                                "checkAdjustingCamera()",
                                e,
                                null
                        );
                    } catch (Exception e) {
                        // This also catches runtime errors from parsing, such as
                        // NumberFormatException or ArrayIndexOutOfBoundsException from a short
                        // settings string.
                        e.printStackTrace();
                        LogExecutor.sendLogMessage(
                                LogExecutor.LogTypes.ERROR,
                                this.getClass().getSimpleName(),
                                "checkAdjustingCamera()",
                                e,
                                null
                        );
                    }
                }
                // Quitting ends the looper once the single posted task is done; without it, every
                // call would leave an idle thread alive.
                cameraAdjustmentThread.quit();
            }
        });
    }


    /**
     * For example, "u" and "pw" become "u:pw" before encoding. NO_WRAP keeps the Base64 text on
     * one line, since a line break would corrupt the Authorization header.
     */
    private String getBasicAuthForUserAndPass(String userName, String password) {
        final String basicAuth = userName + ":" + password;
        return Base64.encodeToString(basicAuth.getBytes(), Base64.NO_WRAP);
    }
    /**
     * The initial -10 is returned only if a runtime exception escapes the try, and such an
     * exception propagates to checkAdjustingCamera anyway.
     */
    private int re_setCameraConfigs(CameraConfiguration cameraConfiguration) {
        /**
         * this method re-setting (fixing) the changed setting/configuration to its default value
         * @param cameraConfiguration which contains adjustment url and basic authentication
         * @return the response code of the camera, or 404 if the request failed
         *
         */

        int numberOfCameraResponseCode = -10;// -10 because it has not response yet
        String adjustment_URL = cameraConfiguration.adjustmentURL;
        String username = cameraConfiguration.userName;
        String password = cameraConfiguration.password;
        try {
            URL url = new URL(adjustment_URL);
            // The cast assumes the adjustment URL uses http or https; any other scheme throws
            // ClassCastException to the caller.
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");

            // Basic Authentication
            String encodedBasicAuth = getBasicAuthForUserAndPass(username,password);
            final String basicAuthHeader = "Basic " + encodedBasicAuth;
            urlConnection.setRequestProperty("Authorization", basicAuthHeader);

            urlConnection.connect();
            // getResponseCode is read before the body. For an error status such as 401,
            // getInputStream then throws IOException and the code is overwritten with 404.
            numberOfCameraResponseCode = urlConnection.getResponseCode();
            InputStream is = urlConnection.getInputStream();
            int read = 0;
            String msg = "";
            // Each byte is appended as one char, so the reply is shown correctly only when it is
            // ASCII.
            while ((read = is.read()) != -1)
                msg = msg + (char) read;
            // The log line carries the reply body, the status code, the camera ID (the map key)
            // and the command URL, so every adjustment attempt can be traced.
            String logMessage =
                "\""+msg+"\" was returned"+
                " [Code : " + numberOfCameraResponseCode +
                "] [CameraID : " + cameraConfiguration.cameraID +
                "] [URL Command : " + adjustment_URL+
                "]";
            LogExecutor.sendLogMessage(
                LogExecutor.LogTypes.INFO,
                this.getClass().getSimpleName(),
                "re_setCameraConfigs()",
                null,
                logMessage
            );
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure, whether the connection, the status or the body read, reports as
            // 404. Because that is not 200, the caller does not save the configuration.
            numberOfCameraResponseCode = 404;
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    this.getClass().getSimpleName(),
                    "re_setCameraConfigs()",
                    e,
                    null
            );
        }
        return numberOfCameraResponseCode;
    }
    /**
     * cameraID is the map and preferences key and is not part of toString; a restored object gets
     * it from the key passed to the parser.
     */
    static class CameraConfiguration {
        String      cameraID;
        int         source;
        String      rtspRecording;
        String      rtspStreaming;
        String      rtspSnapshot;
        String      userName;
        String      password;
        String      adjustmentURL;
        private JSONObject configJSON;
        public CameraConfiguration(String cameraID,int source, String rtspRecording, String rtspStreaming, String rtspSnapshot, String userName, String password, JSONObject configJSON, String adjustmentURL) {
            this.cameraID       = cameraID;
            this.source         = source;
            this.rtspRecording  = rtspRecording;
            this.rtspStreaming  = rtspStreaming;
            this.rtspSnapshot   = rtspSnapshot;
            this.userName       = userName;
            this.password       = password;
            this.configJSON     = configJSON;
            this.adjustmentURL  = adjustmentURL;
        }
        /**
         * Every compared string field must be non-null, because equals is called on this object's
         * fields. The JSON objects are compared through their toStringJSON text.
         */
        public boolean compareCameraObjectIsEqual(CameraConfiguration cameraConfiguration){
            if(cameraConfiguration==null) return false;
            boolean result =
            this.cameraID.equals(cameraConfiguration.cameraID) &&
                    this.source == cameraConfiguration.source &&
                    this.rtspRecording.equals(cameraConfiguration.rtspRecording) &&
                    this.rtspStreaming.equals(cameraConfiguration.rtspStreaming) &&
                    this.rtspSnapshot.equals(cameraConfiguration.rtspSnapshot) &&
                    this.userName.equals(cameraConfiguration.userName) &&
                    this.password.equals(cameraConfiguration.password) &&
                    this.adjustmentURL.equals(cameraConfiguration.adjustmentURL) &&
                    toStringJSON(configJSON).equals(toStringJSON(cameraConfiguration.configJSON));
            return result;
        }

        @Override
        public String toString() {
            // Produces eight fields: the seven the parser reads, plus adjustmentURL at the end.
            // For example, source 2 gives "2;R;S;P;u;pw;{...};<url>".
            return source+";"
                    +rtspRecording+";"
                    +rtspStreaming+";"
                    +rtspSnapshot+";"
                    +userName+";"
                    +password+";"
                    +configJSON.toString()+";"
                    +adjustmentURL;
        }

        /**
         * Builds a single-key object per name and joins them with commas; for example, keys a=1
         * and b=2 give {"a":1},{"b":2}. The order follows names(), and an object without keys
         * returns null.
         */
        public String toStringJSON(JSONObject jsonObject){
            StringBuilder fields = new StringBuilder();
            JSONArray names = jsonObject.names();
            if(names==null) return null;
            for(int i=0;i<names.length();i++){
                try {
                    // A key whose value cannot be read is left out of the text, and the loop goes
                    // on with the next key.
                    fields.append(new JSONObject().put(names.getString(i), jsonObject.get(names.getString(i))));
                    if(i!=names.length()-1) fields.append(",");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return fields.toString();
        }

    }
}
