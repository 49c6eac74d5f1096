/*
 * Pairs a user ID with that user's WebRTC peer connection.
 */
package com.media.fms_tech.EagleEye;

import org.webrtc.PeerConnection;

//User是一种数据结构，记录用户的信息
public class User {
    PeerConnection peerConnection;
    String userId;
}
