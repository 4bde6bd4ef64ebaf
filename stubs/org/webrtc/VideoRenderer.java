// Stand-in for WebRTC's (2017-2018) org.webrtc.VideoRenderer: wraps render callbacks for a video
// track. The stand-in makes no frames, so an I420Frame holds nothing.
package org.webrtc;

public class VideoRenderer {
    public static class I420Frame {
        private I420Frame() {
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    /** Gives a frame back to its producer; stand-in frames hold no buffers. */
    public static void renderFrameDone(I420Frame frame) {
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
