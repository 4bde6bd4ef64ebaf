// Stand-in for WebRTC's org.webrtc.VideoSource: a source that produces no frames.
package org.webrtc;

public class VideoSource {
    VideoSource() {
    }

    public void dispose() {
    }
}
