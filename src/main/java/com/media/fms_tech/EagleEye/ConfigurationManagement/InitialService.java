/*
 * A lazily created single instance fetches this device's initial configuration with a GET built
 * from the configured base URI plus the recorder serial, version code and Android ID. It parses
 * the JSON reply and copies Id, Serial, SignalingServerUri, DeploymentEndPointUri and the two
 * dates into CameraInitialConfiguration's static fields. The outcome is published in the static
 * stateOfFetchedConfiguration: NULL_VAL for an empty body, NEW_DATA after every field is assigned,
 * and FAILED on any exception. The network I/O blocks the calling thread.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import com.media.fms_tech.EagleEye.FMSAppConfiguration;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import static com.media.fms_tech.EagleEye.ConfigurationManagement.StatesOfFetchingDataFromWebServices.*;

public class InitialService {

    /**
     * Holds the trimmed lines of the most recent reply joined together; it belongs to the single
     * instance, so concurrent fetches would share it.
     */
    String data = "";
    private static InitialService instance = null;

    private InitialService() {
    }

    /**
     * Keeps the int default until the first fetch ends; after that, each fetch overwrites it with
     * exactly one of NULL_VAL, NEW_DATA or FAILED.
     */
    public static int stateOfFetchedConfiguration;

    public static InitialService getInstance() {
        if (instance == null) {
            instance = new InitialService();
        }
        return instance;
    }

    public void getConfigFromWebService(String RecorderSerial, String versionCode, String AndroidID) {
        HttpURLConnection urlConnection = null;
        // each fetch starts from an empty response buffer
        data = "";
        try {
            // The parameters are appended without URL encoding; for example, serial "S1", version
            // "5" and ID "A" give base + "S1/version=5/AndroidId=A".
            String completeUrl = FMSAppConfiguration.InitialConfigurationUri + RecorderSerial + "/version=" + versionCode + "/AndroidId=" + AndroidID;
            URL url = new URL(completeUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            // HttpURLConnection throws IOException here for an error status, so a server error
            // ends in FAILED.
            InputStream in = urlConnection.getInputStream();
            // read json into the field named data
            BufferedReader bReader = new BufferedReader(new InputStreamReader(in));
            String line = bReader.readLine();
            while (line != null) {
                // Each line is trimmed and the line breaks are dropped, which keeps valid JSON
                // parseable but also strips leading and trailing spaces inside multi-line strings.
                data = data + line.trim();
                line = bReader.readLine();
            }
            bReader.close();
            // An empty reply sets NULL_VAL and leaves the previously stored static values
            // untouched.
            if (data.equals("")) {
                stateOfFetchedConfiguration = NULL_VAL;
            } else {
                JSONTokener tokener = new JSONTokener(data);
                Object json = tokener.nextValue();
                // If the reply is a JSON array or a bare value rather than an object, this
                // constructor throws JSONException and the state becomes FAILED.
                JSONObject jsonInConfig = new JSONObject(json.toString());
                //get configuration from json and assign it to class variables
                int id = jsonInConfig.getInt("Id");
                String serial = jsonInConfig.getString("Serial");
                String signalingServerIP = jsonInConfig.getString("SignalingServerUri");
                String deploymentEndPointUri = jsonInConfig.getString("DeploymentEndPointUri");
                // The pattern has no time zone, so dates are read in the device's default zone.
                // Parsing a string that does not match throws ParseException, which the generic
                // catch turns into FAILED.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date insertDate = sdf.parse(jsonInConfig.getString("InsertDate"));
                jsonInConfig.getString("UpdateDate");
                // A JSON null comes back from getString as the text "null", so it yields a null
                // UpdateDate instead of a parse error.
                Date updateDate = (!"null".equals(jsonInConfig.getString("UpdateDate"))) ? sdf.parse(jsonInConfig.getString("UpdateDate")) : null;
                //assign it to class variables to be used by other classes in application
                CameraInitialConfiguration.Id = id;
                CameraInitialConfiguration.Serial = serial;
                CameraInitialConfiguration.SignalingServerIP = signalingServerIP;
                CameraInitialConfiguration.DeploymentEndPointUri = deploymentEndPointUri;
                CameraInitialConfiguration.InsertDate = insertDate;
                CameraInitialConfiguration.UpdateDate = updateDate;

                stateOfFetchedConfiguration = NEW_DATA;
                LogExecutor.sendLogMessage(
                        LogExecutor.LogTypes.INFO,
                        this.getClass().getSimpleName(),
                        "getConfigFromWebService()",
                        null,
                        "Success in Fetching data"
                );
            }
        } catch (MalformedURLException e) {
            // MalformedURLException must be caught before IOException because it is a subclass.
            // All four handlers set FAILED and log the three call arguments.
            e.printStackTrace();

            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    this.getClass().getSimpleName(),
                    "getConfigFromWebService()",
                    e,
                    LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService" , RecorderSerial , versionCode , AndroidID)
            );
        } catch (IOException e) {
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    this.getClass().getSimpleName(),
                    "getConfigFromWebService()",
                    e,
                    LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService" , RecorderSerial , versionCode , AndroidID)
            );
        } catch (JSONException e) {
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    this.getClass().getSimpleName(),
                    "getConfigFromWebService()",
                    e,
                    LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService" , RecorderSerial , versionCode , AndroidID)
            );
        } catch (Exception e) {
            // Covers what the narrower catches miss, such as ParseException from the dates or
            // runtime errors.
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
            LogExecutor.sendLogMessage(
                    LogExecutor.LogTypes.ERROR,
                    this.getClass().getSimpleName(),
                    "getConfigFromWebService()",
                    e,
                    LogExecutor.getFormatedValuesOfParameters("getConfigFromWebService" , RecorderSerial , versionCode , AndroidID)
            );
        } finally {
            // Runs on every path; urlConnection is still null when the URL could not be built or
            // opened.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
