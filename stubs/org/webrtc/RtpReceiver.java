// Stand-in for the WebRTC Android library: an RTP receiver, only named by the
// PeerConnection.Observer callback; the stand-in never creates one.
package org.webrtc;

public class RtpReceiver {
}
