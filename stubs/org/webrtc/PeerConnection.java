// Stand-in for WebRTC's org.webrtc.PeerConnection. No media and no network: it makes SDP texts of
// its own (a random session id, no media sections), keeps the local and remote descriptions, hands
// out one host candidate on 127.0.0.1 with a random port once a local description is set, keeps the
// remote candidates it is given, and reports ICE CHECKING once both descriptions are set and
// CONNECTED once at least one remote candidate is set too; dispose() reports CLOSED. Every callback
// (SdpObserver and Observer) runs on the signaling thread of the factory that made it, like the
// real library; callers post on to their own threads.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class PeerConnection {
    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private String username = "";
            private String password = "";

            private Builder(String url) {
                this.url = url;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(Collections.singletonList(url), username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    /** The stand-in carries no media, so it never adds or removes remote streams. */
    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);
    }

    private final ExecutorService signalingThread;
    private final Observer observer;
    private final Random random = new Random();
    private final long sessionId = random.nextLong() & Long.MAX_VALUE;
    private int sessionVersion = 1;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final List<MediaStream> localStreams = new ArrayList<>();
    private boolean gathered;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private volatile boolean closed;

    PeerConnection(ExecutorService signalingThread, Observer observer) {
        this.signalingThread = signalingThread;
        this.observer = observer;
    }

    private void post(Runnable task) {
        signalingThread.execute(task);
    }

    /**
     * Unlike the real library, whose descriptions list a media section for each added track, this
     * text has only session lines; each call raises the version in the o= line, so the first text
     * carries 1 and the next 2.
     */
    private String createSdp() {
        return "v=0\r\n"
                + "o=- " + sessionId + " " + (sessionVersion++) + " IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n";
    }

    /**
     * The constraints are ignored here, unlike the real library, which reads options such as
     * receiving audio or video from them.
     */
    public void createOffer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                    return;
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, createSdp()));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is closed.");
                } else if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer failed because remote_description is not an offer.");
                } else {
                    sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, createSdp()));
                }
            }
        });
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onSetFailure("SetLocalDescription called when PeerConnection is closed.");
                    return;
                }
                localDescription = sdp;
                sdpObserver.onSetSuccess();
                if (!gathered) {
                    gathered = true;
                    // One host candidate on loopback with a port from 1024 to 65534, where the
                    // real library gathers candidates from the device's network interfaces and the
                    // configured ICE servers.
                    int port = 1024 + random.nextInt(64511);
                    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + (random.nextInt() & Integer.MAX_VALUE)
                            + " 1 udp 2122260223 127.0.0.1 " + port + " typ host generation 0"));
                }
                checkConnected();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onSetFailure("SetRemoteDescription called when PeerConnection is closed.");
                    return;
                }
                remoteDescription = sdp;
                sdpObserver.onSetSuccess();
                checkConnected();
            }
        });
    }

    /** Keeps the local stream; the stand-in sends no media. */
    public boolean addStream(MediaStream stream) {
        localStreams.add(stream);
        return true;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * A candidate is accepted and queued even before a remote description is set, whereas the real
     * library fails to add a candidate without one.
     */
    public boolean addIceCandidate(final IceCandidate candidate) {
        if (closed) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                remoteCandidates.add(candidate);
                checkConnected();
            }
        });
        return true;
    }

    public boolean removeIceCandidates(final IceCandidate[] candidates) {
        if (closed) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (IceCandidate removed : candidates) {
                    for (int i = remoteCandidates.size() - 1; i >= 0; i--) {
                        if (remoteCandidates.get(i).sdp.equals(removed.sdp)) {
                            remoteCandidates.remove(i);
                        }
                    }
                }
            }
        });
        return true;
    }

    private void setIceState(IceConnectionState state) {
        iceState = state;
        observer.onIceConnectionChange(state);
    }

    /** Runs on the signaling thread after every change of descriptions or remote candidates. */
    private void checkConnected() {
        if (closed || localDescription == null || remoteDescription == null) {
            return;
        }
        if (iceState == IceConnectionState.NEW) {
            setIceState(IceConnectionState.CHECKING);
        }
        // CONNECTED follows as soon as one remote candidate is stored, with no connectivity check
        // at all, unlike the real library.
        if (iceState == IceConnectionState.CHECKING && !remoteCandidates.isEmpty()) {
            setIceState(IceConnectionState.CONNECTED);
        }
    }

    /** Closes the connection: later calls fail, and CLOSED is reported after the queued work. */
    public void dispose() {
        if (closed) {
            return;
        }
        closed = true;
        post(new Runnable() {
            @Override
            public void run() {
                setIceState(IceConnectionState.CLOSED);
            }
        });
    }
}
