// Stand-in for WebRTC's org.webrtc.AudioTrack: an audio track that carries no sound.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
