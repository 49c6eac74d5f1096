// Stand-in for the WebRTC Android library: a data channel, only named by the
// PeerConnection.Observer callback; the stand-in never opens one.
package org.webrtc;

public class DataChannel {
}
