/*
 * Tests the SignalR link: after starting and joining, the app must report its state changes
 * through local broadcasts, answer a hub call pushed by the portal, and connect and join again on
 * a new connection when the portal drops it. A receiver collects each change as "old>new" so the
 * whole sequence can be compared in order.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 6: signaling over the SignalR hub "FMSHub". */
@RunWith(RobolectricTestRunner.class)
public class SignalingTest {
    private MainServiceRun run;

    @After
    public void stopAll() throws Exception {
        if (run != null)
            run.stop();
    }

    @Test
    public void connectsJoinsAnswersHubCallsAndReconnectsAfterADrop() throws Exception {
        run = new MainServiceRun(new File("target/device/SignalingTest"), "SERIAL123");
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(run.host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(FMSMainService.EXTRA_OLD_STATUS) + ">" + intent.getStringExtra(FMSMainService.EXTRA_NEW_STATUS));
            }
        }, new IntentFilter(FMSMainService.ACTION_SIGNALING_BROADCAST));

        run.startJoined();
        // join is called once, with the serial as its only argument.
        assertEquals(List.of("[\"SERIAL123\"]"), run.calls("join"));
        assertTrue(run.host.runUntil(5000, () -> run.host.toasts.contains("Joined to signaling")));
        assertEquals(Arrays.asList("Disconnected>Connecting", "Connecting>Connected"), states);

        // a hub call pushed by the portal reaches its handler, whose answer reaches the portal
        MainServiceRun.hub("streamOption", "[\"viewer-6\"]");
        assertTrue(run.host.runUntil(5000, () -> run.calls("streamOptionResponse").contains("[\"viewer-6\",\"rtsp\"]")));

        // the portal drops the connection: the app connects and joins again
        StandIns.portal("POST", "/admin/disconnect", null);
        // The rejoin can take longer than the first join, hence the ten-second limit.
        assertTrue(run.host.runUntil(10000, () -> run.calls("join").size() == 2));
        List<String> connections = new ArrayList<>();
        for (var call : run.received("hub"))
            if (call.getString("method").equals("join"))
                connections.add(call.getString("connectionId"));
        // Different connection ids show that a new connection was opened rather than the old one
        // reused.
        assertNotEquals(connections.get(0), connections.get(1));
        // The final state broadcasts may arrive after the second join is seen, so the test waits
        // for all five.
        assertTrue(run.host.runUntil(5000, () -> states.size() == 5));
        assertEquals(Arrays.asList("Disconnected>Connecting", "Connecting>Connected",
                "Connected>Disconnected", "Disconnected>Connecting", "Connecting>Connected"), states);
    }
}
