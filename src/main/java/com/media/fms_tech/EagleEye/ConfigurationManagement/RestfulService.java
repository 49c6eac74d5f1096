/*
 * Fetches the device configuration with an HTTP GET on a base URL followed by a parameter, then
 * parses the JSON body into NVRConfiguration's static fields. A single instance is kept. The
 * outcome of the last fetch stays in the static stateOfFetchedConfiguration: NEW_DATA, NULL_VAL
 * for an empty body, or FAILED for any thrown exception. The call blocks, so MyBuilder runs it on
 * its own thread and reads the state after joining.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import android.os.Handler;
import android.os.HandlerThread;

import com.media.fms_tech.EagleEye.FMSAppConfiguration;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static com.media.fms_tech.EagleEye.ConfigurationManagement.StatesOfFetchingDataFromWebServices.*;

public class RestfulService {
    private static RestfulService instance;
    private String URL;
    private static HandlerThread getConfigThread;
    private static Handler getConfigThreadHandler;
    String data = "";
    public static int stateOfFetchedConfiguration;

    /**
     * Lazily creates the single instance; the URL is taken only on the first call, and later calls
     * return that instance with its original URL.
     */
    public static RestfulService getInstance(String endPointUri) {
        if (instance == null) {
            instance = new RestfulService(endPointUri);

        }
        return instance;
    }

    private RestfulService(String endPointURl) {
        this.URL = endPointURl;
        setUpHandlerThread();

    }

    private static void setUpHandlerThread() {
        getConfigThread = new HandlerThread("configThread");
        getConfigThread.start();
        getConfigThreadHandler = new Handler(getConfigThread.getLooper());
    }


    /**
     * The parameter is appended as-is; MyBuilder passes the serial, and its base URL ends in
     * serial=, so serial X requests .../GetNVRConfiguration/serial=X.
     */
    public void getConfigFromWebService(String parameter) {
        // each fetch starts from an empty response buffer
        data = "";
        HttpURLConnection urlConnection = null;
        try {

            URL url = new URL(this.URL + parameter);
            urlConnection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection throws an IOException here for HTTP error statuses, so such
            // responses end as FAILED.
            InputStream in = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            line = bufferedReader.readLine();
            while (line != null) {
                // Lines are trimmed and joined with no separator, so a body of "{" and "  \"Id\":
                // 5}" becomes {"Id": 5}.
                data += line.trim();
                line = bufferedReader.readLine();
            }
            bufferedReader.close();


            // A body with no characters, or only blank lines, counts as NULL_VAL rather than
            // FAILED.
            if (data.equals("")) {
                stateOfFetchedConfiguration = NULL_VAL;
            } else {
                // If the top-level value is not an object, the JSONObject constructor throws
                // JSONException, which ends as FAILED.
                Object json = new JSONTokener(data).nextValue();
                JSONObject fullDataAsJson = new JSONObject(json.toString());
                // Each getInt or getString throws JSONException for a missing key or a wrong type,
                // and the catch below sets FAILED.
                int id = fullDataAsJson.getInt("Id");
                String serial = fullDataAsJson.getString("Serial");
                String version = fullDataAsJson.getString("Version");
                String deviceId = fullDataAsJson.getString("DeviceId");
                int profileId = fullDataAsJson.getInt("NetworkVideoRecorderConfigurationProfileId");
                int maxStoragePercentage = fullDataAsJson.getInt("MaxStoragePercentage");
                int storageType = fullDataAsJson.getInt("StorageType");
                String wowzaURL = fullDataAsJson.getString("StreamingServerUri");
                String wowzaAppID = fullDataAsJson.getString("ApplicationName");
                int recordingDuration=fullDataAsJson.getInt("RecordingDuration");
                String streamingServerUser = fullDataAsJson.getString("StreamingServerUser");
                String streamingServerPassword=fullDataAsJson.getString("StreamingServerPassword");

                // All fields are parsed into locals before NVRConfiguration is assigned, so a
                // missing key leaves the previous values in place.
                HashMap<String, StringBuilder> cameras = new HashMap<>();
                boolean enableVoiceCall = false;
                JSONArray camerasArray = fullDataAsJson.getJSONArray("Cameras");
                for (int i = 0; i < camerasArray.length(); i++) {
                    // A non-object array element throws ClassCastException, which the general
                    // catch turns into FAILED.
                    JSONObject jsonObject = (JSONObject) camerasArray.get(i);
                    int sourceType = jsonObject.getInt("Source");
                    // An entry with the voice source adds no camera; any one such entry sets the
                    // voice-call flag.
                    if(sourceType == FMSAppConfiguration.VOICE_SOURCE){
                        enableVoiceCall=true;
                        continue;
                    }
                    int cameraId = jsonObject.getInt("CameraId");
                    String recordingURL = jsonObject.getString("RecordingRTSPAddress");
                    String streamingURL = jsonObject.getString("StreamingRTSPAddress");
                    String snapshotURL = jsonObject.getString("SnapshotRTSPAddress");
                    String user = jsonObject.getString("User");
                    String pass = jsonObject.getString("Password");
                    JSONObject videoSetting = jsonObject.getJSONObject("VideoSettings");
                    StringBuilder settingBuilder = new StringBuilder();
                    // Example value: 1;recUrl;streamUrl;snapUrl;user;pass;{...}, where the last
                    // part is the VideoSettings object's JSON text.
                    settingBuilder.append(Integer.toString(sourceType)).append(";").append(recordingURL).append(";").append(streamingURL).append(";").
                            append(snapshotURL).append(";").append(user).append(";").append(pass).append(";").append(videoSetting);
                    // CameraId 7 gives key ID7, which fits MyBuilder's ID\d+ pattern; a repeated
                    // CameraId replaces the earlier entry.
                    String cameraKey = "ID" + cameraId;
                    cameras.put(cameraKey, settingBuilder);

                }


                NVRConfiguration.Id = id;
                NVRConfiguration.Serial = serial;
                NVRConfiguration.Version = version;
                NVRConfiguration.DeviceId = deviceId;
                NVRConfiguration.NetworkVideoRecorderConfigurationProfileId = profileId;
                NVRConfiguration.MaxStoragePercentage = maxStoragePercentage;
                NVRConfiguration.StorageType = storageType;
                NVRConfiguration.Cameras = cameras;
                NVRConfiguration.WowzaURL = wowzaURL;
                NVRConfiguration.WowzaAppID = wowzaAppID;
                NVRConfiguration.RecordingDuration=recordingDuration;
                NVRConfiguration.streamingServerUser=streamingServerUser;
                NVRConfiguration.streamingServerPassword=streamingServerPassword;
                NVRConfiguration.EnableVoiceCall=enableVoiceCall;


                // Set only after every field has been assigned.
                stateOfFetchedConfiguration = NEW_DATA;
                LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, this.getClass().getSimpleName(), "getConfigFromWebService()", null, "Success in Fetching data");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, this.getClass().getSimpleName(), "getConfigFromWebService()", e, LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService", parameter));

        } catch (IOException e) {
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, this.getClass().getSimpleName(), "getConfigFromWebService()", e, LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService", parameter));

        } catch (JSONException e) {
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, this.getClass().getSimpleName(), "getConfigFromWebService()", e, LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService", parameter));
        } catch (Exception e) {
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(LogExecutor.LogTypes.ERROR, this.getClass().getSimpleName(), "getConfigFromWebService()", e, LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService", parameter));

        } finally {
            // Runs on every path, releasing the connection after success or any caught exception.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

    }

}
