// Stand-in for the WebRTC Android library: a local audio source. No audio is captured.
package org.webrtc;

public class AudioSource {

    AudioSource() {
    }
}
