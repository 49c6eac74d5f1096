// Stand-in for the WebRTC Android library: an audio track. It only remembers whether it is
// enabled; no audio is played or sent.
package org.webrtc;

public class AudioTrack {
    private boolean enabled = true;

    AudioTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
