// Stand-in for the WebRTC Android library: a peer connection that answers a remote offer and
// walks through the signaling and ICE states, without network traffic or audio.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executor;

/**
 * Every call only queues its work on the factory's signaling thread, where all observer
 * callbacks run in order, as with the real engine.
 */
public class PeerConnection {

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        private final String uri;
        private final String username;
        private final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    private final Executor signalingThread;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;

    // Touched only on the signaling thread.
    private SessionDescription remoteDescription;
    private boolean localDescriptionSet;
    private boolean remoteCandidateWaiting;
    private boolean connected;

    PeerConnection(Executor signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public boolean addStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.add(stream);
        }
        return true;
    }

    public void removeStream(MediaStream stream) {
        synchronized (localStreams) {
            localStreams.remove(stream);
        }
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!isValid(sdp)) {
                    sdpObserver.onSetFailure("Failed to set remote description: no v=0 line");
                    return;
                }
                remoteDescription = sdp;
                sdpObserver.onSetSuccess();
            }
        });
    }

    /** Answers the remote offer with its own lines, taking the active DTLS role. */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
                    return;
                }
                StringBuilder answer = new StringBuilder();
                for (String line : lines(remoteDescription.description)) {
                    if (line.equals("a=setup:actpass")) {
                        line = "a=setup:active";
                    }
                    answer.append(line).append("\r\n");
                }
                sdpObserver.onCreateSuccess(
                        new SessionDescription(SessionDescription.Type.ANSWER, answer.toString()));
            }
        });
    }

    /**
     * Sets the local answer, then gathers one local host candidate and starts checking. A remote
     * candidate that came earlier completes the connection right away.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (!isValid(sdp)) {
                    sdpObserver.onSetFailure("Failed to set local description: no v=0 line");
                    return;
                }
                sdpObserver.onSetSuccess();
                if (localDescriptionSet) {
                    return;
                }
                localDescriptionSet = true;
                observer.onSignalingChange(SignalingState.STABLE);
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                int port = 49152 + new Random().nextInt(16384);
                observer.onIceCandidate(new IceCandidate(firstMid(), 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
                observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                changeIceConnectionState(IceConnectionState.CHECKING);
                if (remoteCandidateWaiting) {
                    connect();
                }
            }
        });
    }

    public boolean addIceCandidate(final IceCandidate candidate) {
        signalingThread.execute(new Runnable() {
            @Override
            public void run() {
                if (candidate == null) {
                    return;
                }
                if (localDescriptionSet) {
                    connect();
                } else {
                    remoteCandidateWaiting = true;
                }
            }
        });
        return true;
    }

    private void connect() {
        if (!connected) {
            connected = true;
            changeIceConnectionState(IceConnectionState.CONNECTED);
        }
    }

    private void changeIceConnectionState(IceConnectionState state) {
        iceConnectionState = state;
        observer.onIceConnectionChange(state);
    }

    /** The first media section id of the remote offer, or "audio". */
    private String firstMid() {
        if (remoteDescription != null) {
            for (String line : lines(remoteDescription.description)) {
                if (line.startsWith("a=mid:")) {
                    return line.substring("a=mid:".length());
                }
            }
        }
        return "audio";
    }

    private static boolean isValid(SessionDescription sdp) {
        if (sdp == null || sdp.description == null) {
            return false;
        }
        for (String line : lines(sdp.description)) {
            if (line.equals("v=0")) {
                return true;
            }
        }
        return false;
    }

    private static List<String> lines(String description) {
        List<String> lines = new ArrayList<String>();
        for (String line : description.split("\r?\n")) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
