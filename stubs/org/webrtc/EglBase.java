// Stand-in for WebRTC's org.webrtc.EglBase: no EGL is set up; the context is only a token that
// renderers share.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    public void release() {
    }
}
