/*
 * Calls one SOAP 1.1 operation through ksoap2 and copies the returned identifiers, URIs and
 * timestamps into CameraInitialConfiguration. A single instance keeps the URL, namespace, method
 * and action from the first getInstance call. The outcome stays in the static
 * stateOfFetchedConfiguration: NEW_DATA, NULL_VAL for a null response, or FAILED for any
 * exception.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import static com.media.fms_tech.EagleEye.ConfigurationManagement.StatesOfFetchingDataFromWebServices.*;

public class SoapService{
    private static SoapService instance;
    private String URL;
    private String NAME_SPACE;
    private String METHOD_NAME;
    private String SOAP_ACTION;
    private HashMap<String,Object> PARAMETERS;




    public static int stateOfFetchedConfiguration;

    /**
     * Must be called before getConfigFromWebService, because addParameters iterates this map
     * before the try block.
     */
    void setPARAMETER(HashMap<String, Object> PARAMETERS) {
        this.PARAMETERS = PARAMETERS;
    }

    static SoapService getInstance(String URL, String NAME_SPACE, String METHOD_NAME,
                                   String SOAP_ACTION) {
        if (instance == null) {
            instance = new SoapService(URL, NAME_SPACE, METHOD_NAME, SOAP_ACTION);

        }
        return instance;
    }

    private SoapService(String URL, String NAME_SPACE, String METHOD_NAME, String SOAP_ACTION) {
        this.URL = URL;
        this.NAME_SPACE = NAME_SPACE;
        this.METHOD_NAME = METHOD_NAME;
        this.SOAP_ACTION = SOAP_ACTION;

    }
    private SoapObject addParameters(SoapObject request){
        // Only String and Integer values become request properties; values of other types are
        // skipped.
        for(String name: PARAMETERS.keySet()){
            Object value = PARAMETERS.get(name);
            if(value instanceof  String){
                request.addProperty(name, (String) value);
            }
            else if(value instanceof Integer){
                request.addProperty(name, (Integer) value);
            }


        }
        return request;
    }

    public void getConfigFromWebService() {
        SoapObject request = new SoapObject(NAME_SPACE,
                METHOD_NAME);
        request = addParameters(request);
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Lets byte arrays be serialized as base64 in the envelope.
        new MarshalBase64().register(soapEnvelope); // serialization

        soapEnvelope.dotNet = true;
        soapEnvelope.setOutputSoapObject(request);
        // The second argument is the timeout in milliseconds, 30 seconds.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 30000);
        androidHttpTransport.debug = true;
        try {

            androidHttpTransport.call(SOAP_ACTION, soapEnvelope);
            // A primitive response would fail this cast and end as FAILED through the general
            // catch.
            SoapObject response = (SoapObject) soapEnvelope.getResponse();
            if (response == null) {
                stateOfFetchedConfiguration = NULL_VAL;
            } else {
                // A non-numeric Id throws NumberFormatException, which ends as FAILED.
                int id = Integer.valueOf(response.getProperty("Id").toString());
                String serial = response.getProperty("Serial").toString();
                String signalingServerUri = response.getProperty("SignalingServerUri").toString();
                String deploymentEndPointUri = response.getProperty("DeploymentEndPointUri").toString();
                // No time zone in the pattern, so the device default applies; parse reads from the
                // start and ignores trailing text such as fractional seconds.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                Date insertDate = format.parse(response.getProperty("InsertDate").toString());
                Date updateDate;
                // A null UpdateDate value is stored as null instead of being parsed.
                if (response.getProperty("UpdateDate") != null) {
                    updateDate = format.parse(response.getProperty("UpdateDate").toString());
                } else {
                    updateDate = null;
                }


                // Written only after every property has been read and parsed.
                CameraInitialConfiguration.Id = id;
                CameraInitialConfiguration.Serial = serial;
                CameraInitialConfiguration.SignalingServerIP = signalingServerUri;
                CameraInitialConfiguration.DeploymentEndPointUri = deploymentEndPointUri;
                CameraInitialConfiguration.InsertDate = insertDate;
                CameraInitialConfiguration.UpdateDate = updateDate;
                stateOfFetchedConfiguration = NEW_DATA;
            }
        } catch (IOException e) {
            e.printStackTrace();
            stateOfFetchedConfiguration = FAILED;

        } catch (XmlPullParserException ex) {
            ex.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
        } catch (Exception ex) {
            ex.printStackTrace();
            stateOfFetchedConfiguration = FAILED;
        }


    }
}
