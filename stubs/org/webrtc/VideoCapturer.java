// Stand-in for WebRTC's org.webrtc.VideoCapturer: a frame source. The stand-in enumerators open no
// camera, so no instance is ever made.
package org.webrtc;

public interface VideoCapturer {
    void startCapture(int width, int height, int framerate);

    void stopCapture() throws InterruptedException;

    void dispose();
}
