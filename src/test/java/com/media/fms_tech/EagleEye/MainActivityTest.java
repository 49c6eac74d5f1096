package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.media.fms_tech.EagleEye.RecordingServices.RecordingServicesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Job 2: the status screen (MainActivity). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh storage root for each test, given to DeviceHost as its device storage.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private DeviceHost host;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        host = new DeviceHost(storage.getRoot(), StandIns.PORTAL);
    }

    /** LocalBroadcastManager outlives the test: the screen must unregister its receivers. */
    @After
    public void closeScreen() {
        // Tests that destroy the screen themselves set host.current to null, so it is not
        // destroyed twice.
        if (host.current != null)
            host.current.pause().stop().destroy();
    }

    /** Saves the login and launches the screen as LoginActivity does. */
    private ActivityController<MainActivity> launch(String serial) {
        // The serial is committed to the login preferences before launch, matching what
        // LoginActivity leaves behind.
        app.getSharedPreferences(app.getString(R.string.preference_login_key), Context.MODE_PRIVATE).edit()
                .putString(app.getString(R.string.ee_serial), serial).commit();
        return host.launch(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra(app.getString(R.string.ee_serial), serial));
    }

    /** Idles the main looper (without creating the started services) until the condition holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 15 seconds in real time from DeviceHost.realMillis; the condition depends on
        // work that finishes outside the looper.
        long end = DeviceHost.realMillis() + 15000;
        while (DeviceHost.realMillis() < end) {
            // Idling runs only the tasks now due; the sleep below gives other threads time to
            // advance between polls.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** How many times FMSMainService was started since the last call (bindService is recorded there too). */
    private int mainServiceStarts() {
        // Draining the started-service queue means each call counts only the starts made since the
        // previous call, and intents for other components are skipped.
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent().equals(new ComponentName(app, FMSMainService.class)))
                count++;
        return count;
    }

    private void sendResult(int result) {
        // Sends the same broadcast the fetch sends, with a chosen result code; idling delivers it
        // to the screen's receiver right away.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("WebServicesIntent").putExtra("resultOfWebServices", result));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedSerialIsFetchedShownAndMainServiceStarted() throws Exception {
        MainActivity activity = launch("SERIAL123").get();
        assertEquals("SERIAL123", text(activity, R.id.android_id_value));

        // For a known serial the screen shows New_Data, both checks succeed and the main service
        // is started exactly once.
        assertTrue(waitFor(() -> text(activity, R.id.configurationTextView1).equals(app.getString(R.string.New_Data))));
        assertEquals("1st(Success), 2nd(Success)", text(activity, R.id.detailOfService));
        assertEquals(1, mainServiceStarts());
        // the cameras' adjustment ends (and logs) before the next test
        SharedPreferences saved = app.getSharedPreferences(app.getString(R.string.ConfigSetting), Context.MODE_PRIVATE);
        assertTrue(waitFor(() -> saved.contains("ID11") && saved.contains("ID12")));
    }

    @Test
    public void eachResultCodeShowsItsTextAndStartsTheServiceOnlyWithData() throws Exception {
        MainActivity activity = launch("NOSUCHSERIAL").get();
        assertTrue(waitFor(() -> text(activity, R.id.configurationTextView1).equals(app.getString(R.string.SerialNotFound))));
        // For an unknown serial the first check fails with "Serial not Found", the second is
        // skipped and no service is started.
        assertEquals("1st(Serial not Found), 2nd(not Checked)", text(activity, R.id.detailOfService));
        assertEquals(0, mainServiceStarts());

        // Code 6 shows StoredData, succeeds on the first check, fails on the second, and still
        // starts the service.
        sendResult(6);
        assertEquals(app.getString(R.string.StoredData), text(activity, R.id.configurationTextView1));
        assertEquals("1st(Success), 2nd(Failed)", text(activity, R.id.detailOfService));
        assertEquals(1, mainServiceStarts());
        // Code 4 goes back to SerialNotFound and starts nothing; code 9 shows StoredData with a
        // failed first check and starts the service.
        sendResult(4);
        assertEquals(app.getString(R.string.SerialNotFound), text(activity, R.id.configurationTextView1));
        assertEquals(0, mainServiceStarts());
        sendResult(9);
        assertEquals(app.getString(R.string.StoredData), text(activity, R.id.configurationTextView1));
        assertEquals("1st(Failed), 2nd(not Checked)", text(activity, R.id.detailOfService));
        assertEquals(1, mainServiceStarts());

        // Pairs of retry code and expected detail line; each of codes 10, 8 and 7 must begin a
        // reconnect countdown without starting the service.
        String[][] retries = {{"10", "1st(Failed), 2nd(not Checked)"}, {"8", "1st(Success), 2nd(Failed)"},
                {"7", "1st(Success), 2nd(Serial not Found)"}};
        for (String[] retry : retries) {
            TextView configuration = activity.findViewById(R.id.configurationTextView1);
            // The text is cleared first so that the wait below only matches a countdown written
            // after this broadcast.
            configuration.setText("");
            sendResult(Integer.parseInt(retry[0]));
            assertEquals(retry[1], text(activity, R.id.detailOfService));
            assertTrue(retry[0], waitFor(() -> configuration.getText().toString().startsWith("re-connect after 2Min and ")));
            assertEquals(0, mainServiceStarts());
        }
        // one countdown thread at a time, and none once the screen is gone
        assertTrue(waitFor(() -> threads("reconnecting") == 1));
        host.current.pause().stop().destroy();
        // Cleared so closeScreen does not destroy the screen a second time.
        host.current = null;
        assertTrue(waitFor(() -> threads("reconnecting") == 0));
    }

    private static long threads(String name) {
        // Counts live threads with exactly this name across the whole JVM.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals(name) && t.isAlive()).count();
    }

    @Test
    public void runningServicesSignalingChangeSerialAndPermissions() throws Exception {
        ActivityController<MainActivity> controller = launch("NOSUCHSERIAL");
        MainActivity activity = controller.get();
        assertTrue(waitFor(() -> text(activity, R.id.configurationTextView1).equals(app.getString(R.string.SerialNotFound))));

        // asked once: not again on the resume that follows the answer, nor once all are granted
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One request, code 1, for storage, camera, audio and fine location, in that order.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
        // -1 is PackageManager.PERMISSION_DENIED for each of the four permissions.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{-1, -1, -1, -1}); // denied
        controller.pause().resume();
        // assertSame shows that resuming after a denial made no new request; the check after
        // granting shows the same once all permissions are held.
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        controller.pause().resume();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        // Two of this app's services and one from another package; only this app's are listed,
        // each with the package prefix reduced to a leading dot and followed by a newline.
        for (String name : new String[]{FMSMainService.class.getName(), "com.other.app.SomeService",
                RecordingServicesManager.class.getName()}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(name.startsWith("com.other") ? "com.other.app" : app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        activity.findViewById(R.id.runSvcs).performClick();
        assertEquals(".FMSMainService\n.RecordingServices.RecordingServicesManager\n", text(activity, R.id.running_Services_tv));

        // A signaling broadcast is shown as "old >> new" in the status field.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(FMSMainService.ACTION_SIGNALING_BROADCAST)
                .putExtra(FMSMainService.EXTRA_OLD_STATUS, "Connecting").putExtra(FMSMainService.EXTRA_NEW_STATUS, "Connected"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Connecting >> Connected", text(activity, R.id.status_value));

        // Drains the activities started so far, such as the permission screens, so the next one
        // read is the one from change_serial.
        while (shadowOf(app).getNextStartedActivity() != null)
            ; // the OS's permission screens
        activity.findViewById(R.id.change_serial).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, LoginActivity.class), started.getComponent());
        // Change serial reopens LoginActivity in change mode.
        assertTrue(started.getBooleanExtra(app.getString(R.string.ee_change), false));
    }
}
