/*
 * Static holder for the device configuration that RestfulService parses from JSON; MyBuilder
 * copies these fields into FMSAppConfiguration.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import java.util.HashMap;

class NVRConfiguration {
    public static int Id;
    public static String Serial;
    public static String Version;
    public static String DeviceId;
    public static int NetworkVideoRecorderConfigurationProfileId;
    public static int MaxStoragePercentage;
    public static int StorageType;

    /**
     * Keys have the form ID<CameraId>; each value is a semicolon-joined camera description.
     */
    public static HashMap<String,StringBuilder> Cameras;
    public static String WowzaURL;
    public static String WowzaAppID;
    public static int RecordingDuration;
    public static String streamingServerUser;
    public static String streamingServerPassword;
    public static boolean EnableVoiceCall;
}
