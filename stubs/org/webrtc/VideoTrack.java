// Stand-in for WebRTC's org.webrtc.VideoTrack: a video track that carries no frames; it keeps the
// sinks and renderers it is given.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new ArrayList<>();
    private final List<VideoRenderer> renderers = new ArrayList<>();

    VideoTrack() {
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }
}
