// Stand-in for the WebRTC Android library: results of creating and setting session
// descriptions, delivered on the signaling thread.
package org.webrtc;

public interface SdpObserver {

    void onCreateSuccess(SessionDescription sessionDescription);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
