// Stand-in for WebRTC's org.webrtc.EglRenderer; only its FrameListener is used (see
// SurfaceViewRenderer.addFrameListener).
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
