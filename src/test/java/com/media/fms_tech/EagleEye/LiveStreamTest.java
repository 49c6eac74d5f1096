package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.media.fms_tech.EagleEye.LiveStreamServices.BackwardLiveStreamService;
import com.media.fms_tech.EagleEye.LiveStreamServices.ForwardLiveStreamService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Job 7: live stream on request (and job 6's restart of running streams after a reconnect). */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    private static final String COMMAND = "-i rtsp://127.0.0.1:8554/cam -vcodec copy -an -f flv "
            + "rtmp://user:pass@127.0.0.1:1935/Portal107/SERIAL123/1";
    private MainServiceRun run;

    @After
    public void stopAll() throws Exception {
        if (run != null)
            run.stop();
    }

    /** The ffmpeg processes of this JVM whose arguments end with the given text. */
    private static List<ProcessHandle> ffmpegs(String commandEnd) {
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().map(c -> c.endsWith(" " + commandEnd)).orElse(false))
                .collect(Collectors.toList());
    }

    /** One for each ffmpeg run a live service launched. */
    private static long streamOpenedBroadcasts(DeviceHost host) {
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> FMSMainService.ACTION_STREAM_OPENED_BROADCAST.equals(i.getAction())).count();
    }

    private static File newestRecording(long since) {
        File[] files = new File(StandIns.RECORDED_STREAMS, "SERIAL123")
                .listFiles(f -> f.getName().startsWith("1-") && f.lastModified() >= since);
        File newest = null;
        for (File f : files == null ? new File[0] : files)
            if (newest == null || f.lastModified() > newest.lastModified())
                newest = f;
        return newest;
    }

    @Test
    public void streamRequestPushesTheCameraToTheStreamingServerUntilClosed() throws Exception {
        run = new MainServiceRun(new File("target/device/LiveStreamTest"), "SERIAL123");
        run.startJoined();
        long since = DeviceHost.realMillis() - 100;
        MainServiceRun.hub("streamRequest", "[\"viewer-7\",\"1\"]");

        assertTrue("streamOpened", run.host.runUntil(15000, () -> run.calls("streamOpened").contains("[\"viewer-7\"]")));
        assertEquals(COMMAND, run.service(ForwardLiveStreamService.class).getIntent().getStringExtra(FMSMainService.EXTRA_CMD));
        List<ProcessHandle> ffmpeg = ffmpegs(COMMAND);
        assertEquals(1, ffmpeg.size());
        assertTrue("recording", run.host.runUntil(10000, () -> newestRecording(since) != null && newestRecording(since).length() > 0));
        long size = newestRecording(since).length();
        assertTrue("growing", run.host.runUntil(10000, () -> newestRecording(since).length() > size));

        // a dropped signaling connection: the app joins again and restarts the stream with reconnect
        StandIns.portal("POST", "/admin/disconnect", null);
        assertTrue("joined again", run.host.runUntil(10000, () -> run.calls("join").size() == 2));
        assertTrue(run.host.app.getSharedPreferences("ForwardLiveStreamService", Context.MODE_PRIVATE).getBoolean("reconnect", false));
        assertTrue("output is recent, the run goes on", ffmpeg.get(0).isAlive());

        MainServiceRun.hub("closeStream", "[\"1\"]");
        assertTrue("stopped", run.host.runUntil(10000, () -> run.service(ForwardLiveStreamService.class) == null));
        assertFalse("ffmpeg killed", ffmpeg.get(0).onExit().get(5, TimeUnit.SECONDS).isAlive());
        run.host.runFor(1500);
        assertTrue("not relaunched", ffmpegs(COMMAND).isEmpty());
    }

    @Test
    public void streamRequestAndCloseStreamRules() throws Exception {
        run = new MainServiceRun(new File("target/device/LiveStreamRules"), "SERIAL123");
        run.startJoined();

        // a source without a camera starts nothing and answers nothing, also when asked again
        MainServiceRun.hub("streamRequest", "[\"viewer-4\",\"4\"]");
        MainServiceRun.hub("streamRequest", "[\"viewer-4b\",\"4\"]");
        MainServiceRun.hub("streamRequest", "[\"viewer-a\",\"1\"]");
        assertTrue(run.host.runUntil(15000, () -> run.calls("streamOpened").contains("[\"viewer-a\"]")));
        assertNull(run.service(BackwardLiveStreamService.class));
        assertEquals(List.of("[\"viewer-a\"]"), run.calls("streamOpened"));
        ProcessHandle ffmpeg = ffmpegs(COMMAND).get(0);

        // a running source only answers streamOpened
        MainServiceRun.hub("streamRequest", "[\"viewer-b\",\"1\"]");
        assertTrue(run.host.runUntil(10000, () -> run.calls("streamOpened").contains("[\"viewer-b\"]")));
        assertEquals(List.of(ffmpeg), ffmpegs(COMMAND));

        // closeStream stops only the sources getActiveStreams no longer lists
        MainServiceRun.hub("closeStream", "[]");
        assertTrue(run.host.runUntil(10000, () -> run.calls("getActiveStreams").size() == 1));
        run.host.runFor(1000);
        assertTrue(ffmpeg.isAlive());
        MainServiceRun.hub("closeStream", "[\"1\"]");
        assertTrue(run.host.runUntil(10000, () -> run.service(ForwardLiveStreamService.class) == null));
        MainServiceRun.hub("closeStream", "[\"4\"]");
        assertTrue(run.host.runUntil(10000, () -> run.calls("getActiveStreams").size() == 3));
    }

    @Test
    public void liveServiceRelaunchesItsCommandAndRestartsOnlyAStalledRun() throws Exception {
        StandIns.start();
        DeviceHost host = new DeviceHost(new File("target/device/LiveServiceRules").getAbsoluteFile(), StandIns.PORTAL);
        String command = "-re -f lavfi -i testsrc=size=64x64:rate=5 -f null -";
        Intent start = new Intent(host.app, ForwardLiveStreamService.class)
                .putExtra(FMSMainService.EXTRA_CMD, command).putExtra(FMSMainService.EXTRA_CLIENT_CONNECTION_ID, "rules");
        Intent reconnect = new Intent(host.app, ForwardLiveStreamService.class).putExtra("reconnect", true);
        try {
            host.app.startService(start);
            assertTrue(host.runUntil(5000, () -> ffmpegs(command).size() == 1));
            ProcessHandle first = ffmpegs(command).get(0);
            host.runFor(500);

            // the output stops: a reconnect 3 s later leaves the run alone, one after more than 10 s
            // ends it, and the same command is launched again
            new ProcessBuilder("kill", "-STOP", String.valueOf(first.pid())).start().waitFor();
            host.runFor(3000);
            host.app.startService(reconnect);
            host.runFor(500);
            assertEquals(List.of(first), ffmpegs(command));
            host.runFor(7000);
            host.app.startService(reconnect);
            assertTrue(host.runUntil(5000, () -> ffmpegs(command).size() == 1 && !ffmpegs(command).contains(first)));
            assertFalse(first.isAlive());
            assertEquals(2, streamOpenedBroadcasts(host));

            // an empty command starts nothing
            host.app.stopService(start);
            host.runFor(200);
            assertTrue(ffmpegs(command).isEmpty());
            host.app.startService(new Intent(start).putExtra(FMSMainService.EXTRA_CMD, ""));
            host.runFor(1000);
            assertEquals(2, streamOpenedBroadcasts(host));
        } finally {
            host.services.values().forEach(s -> s.destroy());
        }
    }

    /** Android's Log, which throws on a null message where Robolectric's takes it. */
    @Implements(Log.class)
    public static class DeviceLog extends ShadowLog {
        @Implementation
        protected static int e(String tag, String msg) {
            if (msg == null)
                throw new NullPointerException("println needs a message");
            return ShadowLog.e(tag, msg);
        }
    }

    @Test
    @Config(shadows = DeviceLog.class)
    public void liveServiceStartedWithoutACommandStaysIdle() throws Exception {
        DeviceHost host = new DeviceHost(new File("target/device/LiveServiceNoCommand").getAbsoluteFile(), null);
        try {
            host.app.startService(new Intent(host.app, ForwardLiveStreamService.class));
            host.runFor(1500);
            assertNotNull(host.services.get(ForwardLiveStreamService.class.getName()));
            assertEquals(0, streamOpenedBroadcasts(host));
        } finally {
            host.services.values().forEach(s -> s.destroy());
        }
    }
}
