/*
 * Static fields hold the last fetched initial configuration; InitialService assigns all six only
 * after a successful parse.
 */
package com.media.fms_tech.EagleEye.ConfigurationManagement;

import java.util.Date;

class CameraInitialConfiguration {
    public static int Id;
    public static String Serial;
    public static String SignalingServerIP;
    public static String DeploymentEndPointUri;
    public static Date InsertDate;
    public static Date UpdateDate;
}
