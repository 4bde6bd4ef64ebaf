// Stand-in for WebRTC's org.webrtc.VideoFrame: the stand-in makes no frames, so it holds nothing.
package org.webrtc;

public class VideoFrame {
    private VideoFrame() {
    }
}
