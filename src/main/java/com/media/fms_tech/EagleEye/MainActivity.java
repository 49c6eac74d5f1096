/*
 * Status screen that fetches configuration for the stored serial and starts FMSMainService
 * depending on the result. onCreate copies the serial from the login preferences into
 * FMSAppConfiguration.DEVICE_SERIAL, registers two local broadcast receivers, then posts
 * MyBuilder.reConnectAgain onto a background HandlerThread. Fetch results come back as
 * WEB_SERVICES_INTENT broadcasts carrying a state code; some codes start the service, others start
 * a countdown thread that shows the time until the next attempt. Signaling broadcasts from
 * FMSMainService show the old and new status. onDestroy unregisters both receivers and stops the
 * threads, and onResume asks for the runtime permissions.
 */
package com.media.fms_tech.EagleEye;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.media.fms_tech.EagleEye.ConfigurationManagement.MyBuilder;
import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static com.media.fms_tech.EagleEye.ConfigurationManagement.StatesOfFetchingDataFromWebServices.*;

public class MainActivity extends AppCompatActivity {

    /**
     * Extra key carrying the int state code; a broadcast without it reads as -1, which the switch
     * ignores.
     */
    private static final String ParameterNameOfWebServiceIntent = "resultOfWebServices";
    /**
     * Action the web-service result broadcast must use to reach webServicesBroadcastReceiver.
     */
    private static final String WEB_SERVICES_INTENT = "WebServicesIntent";
    public static final String TAG = "EagleEye";

    //
    // The request code for checking permissions
    //
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    //
    // The permissions necessary for the application to run
    //
    private boolean mPermissionsGranted = true;
    /**
     * Per instance: a recreated activity starts false and may ask again.
     */
    private boolean mPermissionsRequested;
    private String[]
            mRequiredPermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION};
    TextView signalingStatus,
            runningServices,
            androidIdTV,
            configurationTextView,
            detailsOfTextView;

    Button runSvcs,changeSerialBtn;

    /**
     * Runs reConnectAgain off the main thread; quit in onDestroy.
     */
    HandlerThread configuraionWebServiceHandlerThread;
    Handler configuraionWebServiceHandler;
    /**
     * Thread of the current countdown; null until the first retried result and replaced by each
     * later one.
     */
    HandlerThread reconnecting;
    private MyBuilder myBuilder;

    BroadcastReceiver signalingBroadcastReceiver;

    BroadcastReceiver webServicesBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = pInfo.versionName;

        LogExecutor.sendLogMessage(LogExecutor.LogTypes.INFO,
                MainActivity.class.getSimpleName(),
                "onCreate",
                null,
                "Power On: EE app version: "+version);

        signalingStatus = findViewById(R.id.status_value);
        runningServices = findViewById(R.id.running_Services_tv);
        changeSerialBtn = findViewById(R.id.change_serial);
        androidIdTV = findViewById(R.id.android_id_value);
        configurationTextView = findViewById(R.id.configurationTextView1);
        detailsOfTextView=findViewById(R.id.detailOfService);
        runSvcs = findViewById(R.id.runSvcs);

        // Empty when no login was saved, in which case the fetch below runs with an empty serial.
        FMSAppConfiguration.DEVICE_SERIAL = getSharedPreferences(getString(R.string.preference_login_key),Context.MODE_PRIVATE)
                .getString(getString(R.string.ee_serial),"");

        androidIdTV.setText(FMSAppConfiguration.DEVICE_SERIAL);
        myBuilder  = new MyBuilder();

        configuraionWebServiceHandlerThread = new HandlerThread("configurationWebServiceHandler");
        configuraionWebServiceHandlerThread.start();
        // The handler is bound to the background thread's looper, so posted Runnables run there
        // rather than on the UI thread.
        configuraionWebServiceHandler = new Handler(configuraionWebServiceHandlerThread.getLooper());

        runSvcs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Passes this app's package name as the prefix, so only this app's own services
                // are listed.
                runningServices.setText(getRunningServices(MainActivity.class.getPackage().getName()));
            }
        });

        IntentFilter signalingIntentFilter = new IntentFilter(FMSMainService.ACTION_SIGNALING_BROADCAST);
        signalingBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                String oldStatus = intent.getStringExtra("extra_old_status");
                String newStatus = intent.getStringExtra("extra_new_status");

                // A missing extra shows as "null" in the text.
                signalingStatus.setText(oldStatus + " >> " + newStatus);
            }
        };
        // Local broadcasts stay inside this process; the sender must use LocalBroadcastManager
        // with the same action.
        LocalBroadcastManager.getInstance(this).registerReceiver(signalingBroadcastReceiver, signalingIntentFilter);


        //region[WebServices]
        IntentFilter webServicesIntentFilter = new IntentFilter(WEB_SERVICES_INTENT);
        webServicesBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int result = intent.getIntExtra(ParameterNameOfWebServiceIntent,-1);

                // Calling startService on a service that is already running delivers another start
                // command to it rather than creating a second instance.
                Intent mainServiceIntent = new Intent(MainActivity.this, FMSMainService.class);

                // NEW_DATA_THEN_NEW_DATA, NEW_DATA_THEN_OLD_DATA and FAILED_THEN_OLD_DATA start
                // FMSMainService. NULL_VAL shows serial-not-found without starting it. The three
                // retried results only update the details, then start the countdown below. Any other
                // value changes nothing.
                switch (result){

                    case NEW_DATA_THEN_NEW_DATA:
                        configurationTextView.setText(R.string.New_Data);
                        detailsOfTextView.setText("1st(Success), 2nd(Success)");
                        startService(mainServiceIntent);
                        break;

                    case NEW_DATA_THEN_OLD_DATA:
                        configurationTextView.setText(R.string.StoredData);
                        detailsOfTextView.setText("1st(Success), 2nd(Failed)");
                        startService(mainServiceIntent);
                        break;

                    case FAILED_THEN_OLD_DATA:
                        configurationTextView.setText(R.string.StoredData);
                        detailsOfTextView.setText("1st(Failed), 2nd(not Checked)");
                        startService(mainServiceIntent);
                        break;

                    case NULL_VAL:
                        configurationTextView.setText(R.string.SerialNotFound);
                        detailsOfTextView.setText("1st(Serial not Found), 2nd(not Checked)");
                        break;

                    case FAILED_THEN_FAILED:
                        detailsOfTextView.setText("1st(Failed), 2nd(not Checked)");
                        break;

                    case NEW_DATA_THEN_FAILED:
                        detailsOfTextView.setText("1st(Success), 2nd(Failed)");
                        break;

                    case NEW_DATA_THEN_NUL_VAL:
                        detailsOfTextView.setText("1st(Success), 2nd(Serial not Found)");
                        break;

                    case -1:
                        break;
                }

                // Each matching broadcast starts a HandlerThread running a countdown that refreshes
                // the text every 10 s and ends with "re-connecting now..."; it ends the previous one.
                if (result == NEW_DATA_THEN_FAILED
                        || result == NEW_DATA_THEN_NUL_VAL
                        || result == FAILED_THEN_FAILED) {

                    // quit alone would not stop the loop already running inside the old posted
                    // Runnable; interrupt breaks its sleep so it returns.
                    if (reconnecting != null) {
                        reconnecting.quit();
                        reconnecting.interrupt();
                    }
                    reconnecting = new HandlerThread("reconnecting");
                    reconnecting.start();

                    // The handler uses the new thread's looper, so the long loop blocks only that
                    // thread and updates the UI through runOnUiThread.
                    new Handler(reconnecting.getLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            // Counts down the 2 min 30 s that reConnectAgain waits between fetches.
                            long re_connectAfter = System.currentTimeMillis() + MyBuilder.TIME_TO_RE_CONNECT_TO_WEB_SERVICES;

                            // Checked only every 10 s, so the final message may appear up to 10 s
                            // after the deadline.
                            while (re_connectAfter >= System.currentTimeMillis()) {

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Example: 95000 ms left gives minutes = 1 and sec = 95 - 60
                                        // = 35, so the text reads "re-connect after 1Min and
                                        // 35Sec".
                                        long millis = (re_connectAfter - System.currentTimeMillis());
                                        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
                                        long sec = TimeUnit.MILLISECONDS.toSeconds(millis) - 60 * minutes;
                                        configurationTextView.setText("re-connect after " + minutes + "Min and " + sec + "Sec");
                                    }
                                });

                                try {
                                    // Sets the refresh step of the countdown text.
                                    TimeUnit.SECONDS.sleep(10);
                                } catch (InterruptedException e) {
                                    return; // a newer countdown or onDestroy ended this one
                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    configurationTextView.setText("re-connecting now...");
                                }
                            });
                        }
                    });
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(webServicesBroadcastReceiver, webServicesIntentFilter);
        //endregion[WebServices]

        // Posted once the receiver above is registered, so a quick answer is not missed.
        configuraionWebServiceHandler.post(new Runnable() {
            @Override
            public void run() {
                // The application context outlives this activity, which matters because the fetch
                // may still be running after the screen is gone.
                myBuilder.reConnectAgain(getApplicationContext(),FMSAppConfiguration.DEVICE_SERIAL);
            }
        });

        changeSerialBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent changeSerial = new Intent(MainActivity.this,LoginActivity.class);
                // Tells LoginActivity not to auto-forward and to show its skip button.
                changeSerial.putExtra(getString(R.string.ee_change),true);
                startActivity(changeSerial);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Mirrors the two registrations and the threads of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(webServicesBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(signalingBroadcastReceiver);
        // quit drops any Runnables still queued on the thread; one that is already running is not
        // interrupted.
        configuraionWebServiceHandlerThread.quit();
        if (reconnecting != null) {
            reconnecting.quit();
            reconnecting.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Stops each running service whose class name starts with the given prefix, loading the class
     * by name; a name that cannot be loaded throws ClassNotFoundException.
     */
    private void stopRunningServices(String serviceName) throws ClassNotFoundException {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // At most 100 running services are examined.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
            if (service.service.getClassName().startsWith(serviceName)) {
                stopService(new Intent(MainActivity.this, Class.forName(service.service.getClassName())));
            }
        }
    }

    /**
     * Builds a newline-separated list of running services whose class name starts with the prefix,
     * each with the prefix removed.
     */
    private String getRunningServices(String serviceName) {
        String res="";
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(100)) {
            if (service.service.getClassName().startsWith(serviceName)) {
                // Example: with prefix "com.media.fms_tech.EagleEye", the class
                // "com.media.fms_tech.EagleEye.FMSMainService" adds the line ".FMSMainService".
                res+=service.service.getClassName().replace(serviceName,"")+"\n";}
        }
        return res;
    }

    @Override
    public void onBackPressed() {
        // Back is disabled on the main screen
    }

    /**
     * Creates the path under the external storage root; returns true if it already exists or
     * mkdirs succeeds, and false only when creation fails.
     */
    public static boolean createDirIfNotExists(String path) {
        boolean ret = true;
        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                Log.e("TravellerLog :: ", "Problem creating Image folder");
                ret = false;
            }
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
            // Below Android M, permissions are granted at install, so no request is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mPermissionsGranted = hasPermissions(this, mRequiredPermissions);
                // Asked once per screen while any permission is missing: the answer resumes the
                // screen, and a denial must not ask again. It arrives in onRequestPermissionsResult.
                if (!mPermissionsGranted && !mPermissionsRequested) {
                    mPermissionsRequested = true;
                    ActivityCompat.requestPermissions(this, mRequiredPermissions,
                            PERMISSIONS_REQUEST_CODE);
                }
        }
        else {
            mPermissionsGranted = true;
        }
    }

    /**
     * Handles the requesting of permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Starts at true and turns false on any denied result; an empty result array, as when the
        // dialog is interrupted, leaves it true.
        mPermissionsGranted = true;
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    mPermissionsGranted = false;
                }
            }
        }
    }

    /**
     * Returns true if all the given permissions are granted.
     */
    private static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Stops at the first permission that is not granted, so the result is true only if
            // every listed permission is held.
            if (context.checkCallingOrSelfPermission(permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
