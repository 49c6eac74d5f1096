/*
 * Fans one recording configuration out to per-camera recording services. onStartCommand reads the
 * configuration parcel and the current second, then runSelectedSource runs on a background thread.
 * For each source in the configuration's source-to-URL map, it starts a first-stage service with
 * that second and a second-stage service with that second plus BASE_DURATION. startProcess passes
 * the start second, output path and RTSP URL as intent extras, which the started services read and
 * save for restarts. Any exception from that run is logged as critical.
 */
package com.media.fms_tech.EagleEye.RecordingServices;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.media.fms_tech.EagleEye.FMSAppConfiguration;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;
import com.media.fms_tech.EagleEye.RecordingServices.ParentRecordingServicesManager.EE_CAMERAS_TYPES;

import java.util.Calendar;

public class RecordingServicesManager extends Service {

    /**
     * Offset in seconds between the start second given to first-stage services and the one given
     * to second-stage services.
     */
    protected final int BASE_DURATION = FMSAppConfiguration.BASEX_DURATION;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as on a system restart, has no configuration to read, so nothing is
        // started and only the default result is returned.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        // Retrieve the passed objects
        final FMSRecordingAppConfiguration recordingAppConfiguration = intent.getParcelableExtra("SourcesAndURIS");


        // Get The head of second
        final int headOfSecond = Calendar.getInstance().get(Calendar.SECOND);


        // The fan-out runs on a new HandlerThread created for each start command.
        HandlerThread handlerThread = new HandlerThread("RecordingManagerThread");
        handlerThread.start();
        (new Handler(handlerThread.getLooper())).post(new Runnable() {
            @Override
            public void run() {
                try {
                    // All three catches log the same CRITICAL message; an exception in the first
                    // stage stops the second stage from being started for any source.
                    RecordingServicesManager.this.runSelectedSource(recordingAppConfiguration, headOfSecond);
                } catch (ParentRecordingServicesManager.CustomException e) {
                    e.printStackTrace();
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, getClass().getSimpleName(), "onStartCommand()"
                            , e, null);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, getClass().getSimpleName(), "onStartCommand()"
                            , e, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.CRITICAL, getClass().getSimpleName(), "onStartCommand()"
                            , e, null);
                }
            }
        });


        // The result is logged from one super call and returned from a second one.
        Log.e("OnStartCommand", Integer.toString(super.onStartCommand(intent, flags, startId)));
        return super.onStartCommand(intent, flags, startId);
    }

    public RecordingServicesManager() {
        super();
    }


    /**
     * Every first-stage service is started before any second-stage one. With a head of 50 and a
     * base duration of 30, the second-stage services get 80, because the sum is not wrapped to
     * 0–59 here.
     */
    public void runSelectedSource(FMSRecordingAppConfiguration sources_and_uris, int headOfSecond) throws ParentRecordingServicesManager.CustomException, InterruptedException {
        recordFirstPartOfSelectedSource(sources_and_uris, headOfSecond);
        recordSecondPartOfSelectedSource(sources_and_uris, headOfSecond + BASE_DURATION);
    }

    private void recordFirstPartOfSelectedSource(FMSRecordingAppConfiguration sources_and_uris, int headOfSecond) throws ParentRecordingServicesManager.CustomException {
        // Each key of the map picks one service class by camera type, and the key's URL is looked
        // up on each call while the same recording path goes to every source. A key matching no
        // type is logged as a warning without stopping the loop.
        for (int source : sources_and_uris.getSOURCE_AND_RTSP_URL().keySet()) {
            switch (source) {
                case EE_CAMERAS_TYPES.FORWARD:
                    startProcess(Recording1ServiceSrc1.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));
                    break;
                case EE_CAMERAS_TYPES.CABIN:
                    startProcess(Recording1ServiceSrc2.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));
                    break;
                case EE_CAMERAS_TYPES.BACKWARD:
                    startProcess(Recording1ServiceSrc3.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.LEFT_SIDE:
                    startProcess(Recording1ServiceSrc4.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.RIGHT_SIDE:
                    startProcess(Recording1ServiceSrc5.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.INTERNAL1:
                    startProcess(Recording1ServiceSrc6.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.INTERNAL2:
                    startProcess(Recording1ServiceSrc7.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));
                    break;
                case EE_CAMERAS_TYPES.INTERNAL3:
                    startProcess(Recording1ServiceSrc8.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                default:
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.WARNING, getClass().getSimpleName(), "recordFirstPartOfSelectedSource()", null,
                            "No source represents this number : " + source);
            }
        }
    }

    private void recordSecondPartOfSelectedSource(FMSRecordingAppConfiguration sources_and_uris, int headOfSecond) throws ParentRecordingServicesManager.CustomException {
        // Same mapping as the first stage but to the Recording2 classes; for example, INTERNAL3
        // starts Recording2ServiceSrc8 with the offset start second.
        for (int source : sources_and_uris.getSOURCE_AND_RTSP_URL().keySet()) {
            switch (source) {
                case EE_CAMERAS_TYPES.FORWARD:
                    startProcess(Recording2ServiceSrc1.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));
                    break;
                case EE_CAMERAS_TYPES.CABIN:
                    startProcess(Recording2ServiceSrc2.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));
                    break;
                case EE_CAMERAS_TYPES.BACKWARD:
                    startProcess(Recording2ServiceSrc3.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.LEFT_SIDE:
                    startProcess(Recording2ServiceSrc4.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.RIGHT_SIDE:
                    startProcess(Recording2ServiceSrc5.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.INTERNAL1:
                    startProcess(Recording2ServiceSrc6.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                case EE_CAMERAS_TYPES.INTERNAL2:
                    startProcess(Recording2ServiceSrc7.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));
                    break;
                case EE_CAMERAS_TYPES.INTERNAL3:
                    startProcess(Recording2ServiceSrc8.class, headOfSecond, sources_and_uris.getPATH_OF_RECORDING_FILE(), sources_and_uris.getSOURCE_AND_RTSP_URL().get(source));

                    break;
                default:
                    LogExecutor.sendLogMessage(LogExecutor.LogTypes.WARNING, getClass().getSimpleName(), "recordFirstPartOfSelectedSource()", null,
                            "No source represents this number : " + source);
            }
        }
    }


    public void startProcess(Class<?> serviceClass, int headOfSecond, String path, String rtsp_url) {
        // The extras use the keys HeadOfSecond, Path and RTSP that the recording services read in
        // onStartCommand. If the service is already running, startService delivers another
        // onStartCommand to it instead of creating a new instance, and Recording2ServiceSrc8 then
        // replaces its loop.
        Intent serviceIntent = new Intent(this, serviceClass);
        // Putting the new parameters in the intent
        serviceIntent.putExtra("HeadOfSecond", headOfSecond);
        serviceIntent.putExtra("Path", path);
        serviceIntent.putExtra("RTSP", rtsp_url);

        startService(serviceIntent);
        Log.w("Start Process", serviceClass + " has started");
        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO, getClass().getSimpleName(), "startProcess()", null,
                serviceClass.getSimpleName() + " has started");

    }

    private void stopProcess(Class<?> className) {
        // Stops the given service class through an explicit intent; unlike startProcess, it logs
        // only to logcat.
        Intent serviceIntent = new Intent(this, className);
        stopService(serviceIntent);
        Log.w("Stop Process", className.getName() + " has stopped");
    }


}
