/*
 * Tests an incoming voice call over WebRTC: the app is started through MainServiceRun, hub calls
 * play the viewer side (checkVoiceCall, acceptOffer, AcceptIce), and the app's outgoing calls, log
 * records, audio mode, ringtone, spoken text and peer connection show how it reacted. The first
 * test follows one call from the ringtone to a connected ICE state, and the second checks that an
 * offer gets no answer in another setup.
 */
package com.media.fms_tech.EagleEye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.media.fms_tech.EagleEye.LogMessenger.LogExecutor;
import com.media.fms_tech.EagleEye.LogMessenger.LogFileService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.PeerConnection;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Job 15: a voice call answered through WebRTC, with a Source 256 entry in the configuration. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
    /**
     * Single audio section offered with setup actpass; the expected answer is this text with that
     * line turned to setup active.
     */
    private static final String OFFER = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=-\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
            + "a=mid:audio\r\na=setup:actpass\r\na=sendrecv\r\n";
    /**
     * A remote host candidate for the same audio mid and line index 0, sent as AcceptIce after the
     * answer.
     */
    private static final String ICE = "{\"sdpMid\":\"audio\",\"sdpMLineIndex\":0,\"candidate\":\"candidate:2 1 udp 1 127.0.0.1 50002 typ host\"}";
    private static final File STORAGE = new File("target/test-storage");
    private MainServiceRun app;

    @After
    public void stop() throws Exception {
        if (app != null)
            app.stop();
    }

    private static String offer(String viewer, String caller) throws Exception {
        // Hub arguments are the viewer id, the session description as a JSON string, then the
        // caller's name.
        return new JSONArray().put(viewer).put(new JSONObject().put("type", "offer").put("sdp", OFFER).toString()).put(caller).toString();
    }

    /** Whether the app answered checkVoiceCall for the viewer with the status. */
    private boolean status(String viewer, String status) {
        // A substring test on the recorded calls' text: it matches the JSON array of viewer and
        // status anywhere in the list.
        return app.calls("voiceCallStatus").toString().contains(new JSONArray().put(viewer).put(status).toString());
    }

    /** The first record logged since the given time (LogExecutor's format) that holds the text. */
    private static String loggedSince(String since, String text) {
        for (File file : new File(LogFileService.getLogDirectoryPath()).listFiles()) {
            try {
                // A record counts if it sorts at or after since as text and contains the wanted
                // text; files are searched in listFiles order, and the first match wins.
                for (String record : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
                    if (record.compareTo(since) >= 0 && record.contains(text))
                        return record;
            } catch (IOException e) {
                // Rethrown unchecked, so callers such as the runUntil conditions need not handle
                // IOException.
                throw new UncheckedIOException(e);
            }
        }
        return null;
    }

    @Test
    public void offerIsRungSpokenAnsweredAndConnected() throws Exception {
        // Taken before the app is built so that records written during start-up are also found.
        String since = LogExecutor.getFormattedDate(System.currentTimeMillis());
        app = new MainServiceRun(STORAGE, "CALL123");
        // Set before startSynced so that the service starts with voice calls enabled.
        FMSAppConfiguration.ENABLE_VOICE_CALL = true;
        app.startSynced();
        AudioManager audio = (AudioManager) app.host.app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(app.host.runUntil(5000, () -> loggedSince(since, "FMSMainService.onAudioManagerDevicesChanged") != null));
        // The device-change record must end with the chosen route, here the speaker phone.
        assertTrue(loggedSince(since, "FMSMainService.onAudioManagerDevicesChanged").endsWith("selected: SPEAKER_PHONE"));

        MainServiceRun.hub("checkVoiceCall", "[\"viewer-c\"]");
        // "t" is the answer for a viewer while no call is in progress.
        assertTrue(app.host.runUntil(10000, () -> status("viewer-c", "t")));

        MainServiceRun.hub("acceptOffer", offer("viewer-c", "Alice"));
        FMSMainService service = app.service(FMSMainService.class).get();
        assertTrue("the ringtone plays", app.host.runUntil(10000, () -> service.ringToneMediaPlayer.isPlaying()));
        // Nothing has been spoken while the ringtone starts: the name follows the ringtone, not
        // the other way round.
        assertNull(app.host.lastSpokenText());
        assertTrue("then the caller's name is spoken", app.host.runUntil(5000, () -> "Alice".equals(app.host.lastSpokenText())));

        assertTrue(app.host.runUntil(10000, () -> !app.calls("sendAnswer").isEmpty() && !app.calls("sendIceCandidate").isEmpty()));
        JSONArray answer = new JSONArray(app.calls("sendAnswer").get(0));
        assertEquals("viewer-c", answer.getString(0));
        JSONObject description = new JSONObject(answer.getString(1));
        assertEquals("answer", description.getString("type"));
        // Apart from the setup role, the answer's SDP must match the offer byte for byte.
        assertEquals(OFFER.replace("a=setup:actpass", "a=setup:active"), description.getString("sdp"));
        JSONArray candidate = new JSONArray(app.calls("sendIceCandidate").get(0));
        assertEquals("viewer-c", candidate.getString(0));
        JSONObject local = new JSONObject(candidate.getString(1));
        assertEquals("audio", local.getString("sdpMid"));
        assertEquals(0, local.getInt("sdpMLineIndex"));
        assertTrue(local.getString("candidate"), local.getString("candidate").startsWith("candidate:"));

        MainServiceRun.hub("AcceptIce", new JSONArray().put(ICE).toString());
        // The connection must reach CONNECTED once the remote candidate has arrived.
        assertTrue(app.host.runUntil(10000, () -> service.peerConnection.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED));
        MainServiceRun.hub("checkVoiceCall", "[\"viewer-d\"]");
        // While the call is up, a second viewer gets "f".
        assertTrue("busy", app.host.runUntil(10000, () -> status("viewer-d", "f")));
    }

    @Test
    public void withoutAVoiceEntryAnOfferIsIgnored() throws Exception {
        app = new MainServiceRun(STORAGE, "SERIAL123");
        app.startSynced();
        MainServiceRun.hub("acceptOffer", offer("viewer-e", "Bob"));
        MainServiceRun.hub("AcceptIce", new JSONArray().put(ICE).toString());
        MainServiceRun.hub("checkVoiceCall", "[\"viewer-e\"]");
        // The app still answers checkVoiceCall with "t" here.
        assertTrue(app.host.runUntil(10000, () -> status("viewer-e", "t")));
        // Gives the app time to act on the offer and candidate, so the empty results below are not
        // merely too early.
        app.host.runFor(500);
        assertTrue(app.calls("sendAnswer").isEmpty());
        assertNull(app.service(FMSMainService.class).get().peerConnection);
        assertNull(app.host.lastSpokenText());
    }
}
