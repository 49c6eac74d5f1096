/*
 * Holds app-wide settings as mutable static fields that other classes read directly, such as
 * server endpoints, the recording root path and the storage limit.
 */
package com.media.fms_tech.EagleEye;

import java.util.HashMap;

@SuppressWarnings({"CanBeFinal", "WeakerAccess"})
public class FMSAppConfiguration {
    /* Enable Voice call Recording*/
    public static boolean ENABLE_VOICE_CALL = false;
    public static int VOICE_SOURCE = 256;

    // Read by InitialService on every fetch; the serial and the device details are appended.
    public static String InitialConfigurationUri = "https://config-host.example:446/InitialConfigurationService/api/InitialConfigurationAPI/GetNVRInitialConfiguration/nvrSerial=";

    public static String EndPointUri = "https://demo.portal-host.example/Portal107/";

    public static int BASEX_DURATION = 30;

    // Percentage of the recording volume that may be used; DeleteOldFilesService starts deleting
    // when free space, in whole percent, drops below 100 minus this, which is 30 with the default.
    public static int MAX_STORAGE_PERCENTAGE = 70;

    public static String SignalingURL = "";


    public static HashMap<String, StringBuilder> Cameras = new HashMap();

    public static String WOWZA_ENGIN_URL = "demo.portal-host.example:1935";
    public static String WOWZA_APPLICATION_NAME = "Portal107";
    public static String STREAMING_SERVER_USER;
    public static String STREAMING_SERVER_PASSWORD;


    public static String DEVICE_SERIAL = "deviceSerial";
    public static String TRACK_DEVICE_ID = "10360";


    public static int RECORDING_MEMORY_TYPE = 2;
    // Base folder for the Main and Temp recording roots; every recording path and the storage
    // check are built from it.
    public static String RECORDING_MEMORY_PATH = "";
    public static String INSTALLATION_PASS = "INSTALLATION_PASSWORD_PLACEHOLDER";

}
