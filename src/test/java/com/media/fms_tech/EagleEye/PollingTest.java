package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Job 11: polling CheckRecordingRequests. */
@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    private MainServiceRun run;

    @After
    public void stopAll() throws Exception {
        if (run != null)
            run.stop();
    }

    /** What the portal answered to this run's polls, in order ("" for nothing left). */
    private List<String> answers() {
        List<String> answers = new ArrayList<>();
        for (JSONObject poll : run.received("requestPoll")) {
            assertEquals("SERIAL123", poll.optString("serial"));
            String answer = poll.optString("answered");
            answers.add(answer.replaceAll(".*\"Id\":(\\d+).*", "$1"));
        }
        return answers;
    }

    private static void queue(int id) throws Exception {
        StandIns.portal("POST", "/admin/request", "{\"Id\":" + id + ",\"Type\":9,\"Source\":1,"
                + "\"StartDate\":\"20260101000000\",\"EndDate\":\"20260101000100\"}");
    }

    /** Moves the clock at once, then lets the device run a little in real time. */
    private void jump(long seconds) throws Exception {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        run.host.runFor(1000);
    }

    @Test
    public void pollsAMinuteAfterConnectingThenEveryFiveMinutesOnceTheDateIsSynced() throws Exception {
        run = new MainServiceRun(new File("target/device/PollingTest"), "SERIAL123");
        run.startJoined();
        assertTrue("date synced", run.host.runUntil(5000, () -> FMSMainService.isdateSync));
        queue(1101);
        queue(1102);

        jump(50);
        assertEquals(List.of(), answers());
        // one minute after the connection: asked until nothing is left, both requests in one round
        jump(15);
        assertTrue(run.host.runUntil(5000, () -> answers().size() == 3));
        assertEquals(List.of("1101", "1102", ""), answers());

        // without a date sync the 5-minute round asks nothing
        FMSMainService.isdateSync = false;
        queue(1103);
        jump(5 * 60);
        assertEquals(3, answers().size());

        // a clock change syncs the date again; the next round comes 5 minutes after the last
        run.host.app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        assertTrue("synced again", run.host.runUntil(5000, () -> FMSMainService.isdateSync));
        assertEquals(2, run.calls("SyncDateTime").size());
        jump(4 * 60);
        assertEquals(3, answers().size());
        jump(2 * 60);
        assertTrue(run.host.runUntil(5000, () -> answers().size() == 5));
        assertEquals(List.of("1101", "1102", "", "1103", ""), answers());
    }
}
