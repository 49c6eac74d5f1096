package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.media.fms_tech.EagleEye.ConfigurationManagement.MyBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/** Job 3: the configuration fetch (MyBuilder, InitialService, RestfulService). */
@RunWith(RobolectricTestRunner.class)
public class MyBuilderTest {
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Result codes in arrival order; -1 marks a broadcast without the extra.
     */
    private final List<Integer> results = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            results.add(intent.getIntExtra("resultOfWebServices", -1));
        }
    };
    private DeviceHost host;
    private String portalUri;

    @Before
    public void setUp() throws Exception {
        StandIns.start();
        host = new DeviceHost(storage.getRoot(), StandIns.PORTAL);
        // The portal address is kept here because one test points InitialConfigurationUri
        // elsewhere; restorePortal puts it back.
        portalUri = FMSAppConfiguration.InitialConfigurationUri;
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("WebServicesIntent"));
        forgetConfiguration();
    }

    @After
    public void restorePortal() {
        FMSAppConfiguration.InitialConfigurationUri = portalUri;
        // Removes the receiver registered in setUp, so later tests do not collect codes into this
        // instance's list.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private static void forgetConfiguration() {
        FMSAppConfiguration.EndPointUri = "";
        FMSAppConfiguration.SignalingURL = "";
        FMSAppConfiguration.Cameras = new HashMap<>();
        FMSAppConfiguration.BASEX_DURATION = -1;
        FMSAppConfiguration.MAX_STORAGE_PERCENTAGE = -1;
        FMSAppConfiguration.WOWZA_ENGIN_URL = "";
        FMSAppConfiguration.WOWZA_APPLICATION_NAME = "";
        FMSAppConfiguration.STREAMING_SERVER_USER = "";
        FMSAppConfiguration.STREAMING_SERVER_PASSWORD = "";
        FMSAppConfiguration.DEVICE_SERIAL = "";
        FMSAppConfiguration.TRACK_DEVICE_ID = "";
        FMSAppConfiguration.RECORDING_MEMORY_TYPE = -1;
    }

    private SharedPreferences saved() {
        return app.getSharedPreferences(MyBuilder.SAVED_CAMERA_PREFERENCES, Context.MODE_PRIVATE);
    }

    /** Runs reConnectAgain as MainActivity does and waits for its broadcast. */
    private void fetch(String serial) throws Exception {
        // Waits up to 15 seconds for one more code than existed before the call.
        int before = results.size();
        new MyBuilder().reConnectAgain(app, serial);
        assertTrue(host.runUntil(15000, () -> results.size() > before));
    }

    private void assertPublishedSerial123() {
        assertEquals(StandIns.PORTAL + "/Portal107/", FMSAppConfiguration.EndPointUri);
        assertEquals(StandIns.PORTAL + "/", FMSAppConfiguration.SignalingURL);
        assertEquals(new TreeSet<>(Arrays.asList("ID11", "ID12")), new TreeSet<>(FMSAppConfiguration.Cameras.keySet()));
        assertTrue(FMSAppConfiguration.Cameras.get("ID11").toString().startsWith("1;rtsp://127.0.0.1:8554/cam;"));
        assertTrue(FMSAppConfiguration.Cameras.get("ID12").toString().startsWith("2;rtsp://127.0.0.1:8554/cam;"));
        assertEquals(30, FMSAppConfiguration.BASEX_DURATION);
        assertEquals(70, FMSAppConfiguration.MAX_STORAGE_PERCENTAGE);
        assertEquals("127.0.0.1:1935", FMSAppConfiguration.WOWZA_ENGIN_URL);
        assertEquals("Portal107", FMSAppConfiguration.WOWZA_APPLICATION_NAME);
        assertEquals("user", FMSAppConfiguration.STREAMING_SERVER_USER);
        assertEquals("pass", FMSAppConfiguration.STREAMING_SERVER_PASSWORD);
        assertEquals("SERIAL123", FMSAppConfiguration.DEVICE_SERIAL);
        assertEquals("10360", FMSAppConfiguration.TRACK_DEVICE_ID);
        assertEquals(2, FMSAppConfiguration.RECORDING_MEMORY_TYPE);
    }

    @Test
    public void knownSerialIsFetchedPublishedAndSaved() throws Exception {
        fetch("SERIAL123");

        // A known serial gives code 5, once.
        assertEquals(Arrays.asList(5), results);
        assertPublishedSerial123();
        SharedPreferences saved = saved();
        // The saved copy uses its own keys (BaseX, MaxPercentage, EndPointURI...) for the same
        // values that were published.
        assertEquals(30, saved.getInt("BaseX", -1));
        assertEquals(70, saved.getInt("MaxPercentage", -1));
        assertEquals(StandIns.PORTAL + "/Portal107/", saved.getString("EndPointURI", ""));
        assertEquals(StandIns.PORTAL + "/", saved.getString("SignalingURI", ""));
        assertEquals("127.0.0.1:1935", saved.getString("WowzaEngineURL", ""));
        assertEquals("user", saved.getString("streamingServerUser", ""));
        assertEquals("SERIAL123", saved.getString("DeviceSerial", ""));
        assertEquals("10360", saved.getString("TrackID", ""));
        // the cameras are saved once adjusted (job 4), which also ends its logging before the next test
        assertTrue(host.runUntil(10000, () -> saved.contains("ID11") && saved.contains("ID12")));
    }

    @Test
    public void unknownSerialGivesNotFoundAndNoRetry() throws Exception {
        fetch("NOSUCHSERIAL");
        // An unknown serial gives code 4 and saves nothing.
        assertEquals(Arrays.asList(4), results);
        assertEquals(0, saved().getAll().size());

        // Advances the looper clock one second past the reconnect delay; no new code arrives, so
        // not-found schedules no retry.
        ShadowLooper.idleMainLooper(MyBuilder.TIME_TO_RE_CONNECT_TO_WEB_SERVICES + 1000, TimeUnit.MILLISECONDS);
        host.runFor(200);
        assertEquals(Arrays.asList(4), results);
    }

    @Test
    public void aLaterFetchReadsItsOwnAnswer() throws Exception {
        fetch("SERIAL123");
        assertTrue(host.runUntil(10000, () -> saved().contains("ID11") && saved().contains("ID12")));
        fetch("NOSUCHSERIAL");
        // The second fetch reports 4, not a repeat of the first fetch's 5.
        assertEquals(Arrays.asList(5, 4), results);
    }

    @Test
    public void unreachablePortalUsesSavedValuesElseRetriesEvery150s() throws Exception {
        fetch("SERIAL123");
        assertTrue(host.runUntil(10000, () -> saved().contains("ID11") && saved().contains("ID12")));
        // The statics are cleared again, so any values published by the next fetch can only come
        // from the saved copy.
        forgetConfiguration();
        // An address the test treats as unreachable.
        FMSAppConfiguration.InitialConfigurationUri = "http://127.0.0.1:9/";

        fetch("SERIAL123");
        // Portal unreachable but saved values present: code 9, and the published values match the
        // first fetch exactly.
        assertEquals(Arrays.asList(5, 9), results);
        assertPublishedSerial123();
        ShadowLooper.idleMainLooper(MyBuilder.TIME_TO_RE_CONNECT_TO_WEB_SERVICES + 1000, TimeUnit.MILLISECONDS);
        host.runFor(200);
        // Once saved values are used, no retry follows the reconnect delay.
        assertEquals(Arrays.asList(5, 9), results);

        saved().edit().clear().commit();
        fetch("SERIAL123");
        // With the saved copy cleared, an unreachable portal gives code 10.
        assertEquals(Arrays.asList(5, 9, 10), results);
        // Idling exactly the reconnect delay is enough for the retry to run, which reports 10
        // again.
        ShadowLooper.idleMainLooper(MyBuilder.TIME_TO_RE_CONNECT_TO_WEB_SERVICES, TimeUnit.MILLISECONDS);
        assertTrue(host.runUntil(15000, () -> results.size() > 3));
        assertEquals(Arrays.asList(5, 9, 10, 10), results);
    }
}
