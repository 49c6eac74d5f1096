package com.media.fms_tech.EagleEye;

import android.content.Intent;

import com.media.fms_tech.EagleEye.RecordingServices.ParentRecordingServicesManager;

import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.HashMap;

/**
 * For the recording and date-sync tests: the stand-ins' camera configured as MyBuilder publishes
 * it (source 1, windows of 5 s), and FMSMainService started on it as MainActivity starts it.
 */
final class OneCamera {
    static final String CAMERA = "1;rtsp://127.0.0.1:8554/cam;rtsp://127.0.0.1:8554/cam;rtsp://127.0.0.1:8554/cam;"
            + "admin;admin;{\"CameraAdjustmentCommand\":\"http://127.0.0.1:18080/camera/adjust\"}";

    private OneCamera() {
    }

    static DeviceHost startMainService(File storage, String serial) throws Exception {
        StandIns.start();
        FMSAppConfiguration.Cameras = new HashMap<>();
        FMSAppConfiguration.Cameras.put("ID11", new StringBuilder(CAMERA));
        FMSAppConfiguration.BASEX_DURATION = 5;
        FMSAppConfiguration.SignalingURL = StandIns.PORTAL + "/";
        FMSAppConfiguration.DEVICE_SERIAL = serial;
        FMSAppConfiguration.MAX_STORAGE_PERCENTAGE = 70;
        DeviceHost host = new DeviceHost(storage, StandIns.PORTAL);
        // a disk with room, so that DeleteOldFilesService leaves the recordings alone
        ShadowStatFs.registerStats(storage, 1000000, 900000, 900000);
        host.app.startService(new Intent(host.app, FMSMainService.class));
        return host;
    }

    /** Stops it, and leaves the date-sync statics as a fresh process has them. */
    static void stopMainService(DeviceHost host) throws Exception {
        host.app.stopService(new Intent(host.app, FMSMainService.class));
        host.pump();
        ParentRecordingServicesManager.TIME_DIFFERENCE = 0;
        FMSStorageManager.setRootDirectoryName(false);
    }
}
