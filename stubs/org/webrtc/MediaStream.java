// Stand-in for the WebRTC Android library: a media stream holding audio tracks.
package org.webrtc;

import java.util.LinkedList;

public class MediaStream {
    public final LinkedList<AudioTrack> audioTracks = new LinkedList<AudioTrack>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public boolean addTrack(AudioTrack track) {
        audioTracks.add(track);
        return true;
    }

    @Override
    public String toString() {
        return "[" + label + ":A=" + audioTracks.size() + "]";
    }
}
