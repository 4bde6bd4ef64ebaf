// Stand-in for WebRTC's org.webrtc.MediaStreamTrack: a track's enabled flag.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
