// Stand-in for WebRTC's org.webrtc.AudioSource: a source that produces no sound.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }

    public void dispose() {
    }
}
