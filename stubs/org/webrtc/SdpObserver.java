// Stand-in for WebRTC's org.webrtc.SdpObserver: results of createOffer/createAnswer and
// setLocalDescription/setRemoteDescription, called on the peer connection's signaling thread.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
