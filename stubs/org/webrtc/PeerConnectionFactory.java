// Stand-in for the WebRTC Android library: creates the stand-in streams, tracks and peer
// connections. There is no native media engine behind it, so no audio flows.
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class PeerConnectionFactory {

    public static class Options {
    }

    /** Plays the engine's signaling thread: every observer callback runs here, in order. */
    private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "signaling_thread");
            thread.setDaemon(true);
            return thread;
        }
    });

    public PeerConnectionFactory(Options options) {
    }

    /** Nothing to set up without a native engine. */
    public static void initializeAndroidGlobals(Context context, boolean videoHwAcceleration) {
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               MediaConstraints constraints,
                                               PeerConnection.Observer observer) {
        return new PeerConnection(signalingThread, observer);
    }
}
