// Stand-in for WebRTC's org.webrtc.SurfaceViewRenderer: a SurfaceView that takes frames both as a
// VideoSink and as VideoRenderer.Callbacks. No frames ever come (the stand-in carries no media), so
// the display settings change nothing. init starts its render thread; a frame listener gets, on
// that thread, one snapshot of a plain black frame the size of the view times the scale.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoRenderer.Callbacks, VideoSink {
    private HandlerThread renderThread;
    private Handler renderHandler;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        if (renderThread != null) {
            throw new IllegalStateException("Already initialized");
        }
        renderThread = new HandlerThread("EglRenderer");
        renderThread.setDaemon(true);
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
    }

    /** Ends the render thread; frame listeners still waiting get nothing. */
    public synchronized void release() {
        if (renderThread != null) {
            renderThread.quit();
            renderThread = null;
            renderHandler = null;
        }
    }

    public void setMirror(boolean mirror) {
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
    }

    public void setEnableHardwareScaler(boolean enabled) {
    }

    public void pauseVideo() {
    }

    public void disableFpsReduction() {
    }

    /** One-shot: the listener gets one frame on the render thread; before init it gets none. */
    public synchronized void addFrameListener(final EglRenderer.FrameListener listener, final float scale) {
        if (renderHandler == null) {
            return;
        }
        renderHandler.post(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = Bitmap.createBitmap(Math.max(1, Math.round(getWidth() * scale)),
                        Math.max(1, Math.round(getHeight() * scale)), Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.BLACK);
                listener.onFrame(frame);
            }
        });
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        VideoRenderer.renderFrameDone(frame);
    }

    @Override
    public void onFrame(VideoFrame frame) {
    }
}
