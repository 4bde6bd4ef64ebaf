/*
 * Runs one WebRTC video chat. The first init builds the factory. The second init builds the peer
 * connection with a local stream holding an optional camera video track and an audio track.
 * createOffer or createAnswer then drive the SDP exchange, which SDPObserver completes. Every
 * public method only queues a task on the single-thread executor, so the work runs in call order
 * without locks. Results go back as PeerConnectionEvents posted to the main looper. The first
 * failure sets isError, after which most queued tasks do nothing. close disposes everything and
 * ends with onPeerConnectionClosed. SDP going in either direction passes through preferCodecs so
 * the configured codecs come first.
 */
package com.galvilio.strangers.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Owns the WebRTC factory, the peer connection and the local media of one video chat, in the
 * manner of the AppRTC demo's client. All WebRTC work runs on the single thread of executor;
 * PeerConnectionEvents are delivered on the main thread, where ChatManager and the views live.
 * Offer, answer and candidates leave and enter through those events and the public methods, so the
 * app's own signalling (RtcClient over the socket) carries them.
 */
public class PeerConnectionClient {
    /**
     * Fixed ids given to the local stream and its two tracks when createPeerConnectionInternal
     * creates them.
     */
    private static final String LOCAL_STREAM_ID = "ARDAMS";
    private static final String VIDEO_TRACK_ID = "ARDAMSv0";
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    /**
     * Capture format asked of the capturer both at the first start and on a startVideoSource
     * restart: 1280x720 at 30 frames per second.
     */
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    private static final int VIDEO_FPS = 30;

    /**
     * Static, so every instance in the process shares this one thread. Because tasks run strictly
     * in submission order, the factory-creating init finishes before the connection-creating init,
     * and both finish before createOffer. A daemon thread does not keep the process alive.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "PeerConnectionClient");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Flipped by the chat screen before it runs MutePublisherTask / MuteSubscriberTask.
     */
    public boolean publisherMuted;
    /**
     * Read in onAddStream as well, so a partner stream that arrives after the user muted starts
     * out disabled.
     */
    public boolean subscriberMuted;

    /**
     * Every PeerConnectionEvents call is posted through this handler, so listeners run only on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created with the object, so eglBaseContext works before either init; close releases it.
     */
    private final EglBase rootEglBase = EglBase.create();
    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    private Context context;
    private ConnectionParams params;
    private PeerConnectionEvents events;
    private SessionConfig sessionConfig;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private MediaConstraints sdpConstraints;
    private MediaStream localStream;
    private VideoCapturer videoCapturer;
    /**
     * Lets stopVideoSource and startVideoSource pair up; a repeated stop or a start without a stop
     * is ignored.
     */
    private boolean videoSourceStopped;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoTrack remoteVideoTrack;
    private AudioTrack remoteAudioTrack;
    private VideoSink localSink;
    private List<VideoRenderer.Callbacks> remoteRenderers;
    /**
     * Holds the single local description of this connection; a second onCreateSuccess while it is
     * set counts as an error.
     */
    private SessionDescription localSdp;
    /**
     * Written only on the executor by reportError; once true, the guarded tasks skip their work
     * and no further onRtcError is posted.
     */
    private boolean isError;

    /**
     * Codecs put first in the offer and answer, and a video bitrate cap in kbps (0 for none).
     */
    public static class ConnectionParams {
        public final String videoCodec;
        public final String audioCodec;
        public int videoMaxBitrate;

        public ConnectionParams(String videoCodec, String audioCodec) {
            this.videoCodec = videoCodec;
            this.audioCodec = audioCodec;
        }
    }

    /**
     * Callbacks to the chat, each invoked on the main thread.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onLocalIceCandidate(IceCandidate candidate);

        void onLocalIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onRtcError(String description);
    }

    /**
     * The EGL context both video views share.
     */
    public EglBase.Context eglBaseContext() {
        return rootEglBase.getEglBaseContext();
    }

    /**
     * Creates the factory.
     */
    public void init(ConnectionParams params, Context context, PeerConnectionEvents events) {
        // Stored on the caller's thread before the task is queued; the factory itself is built on
        // the executor, so any task queued after this one finds it set.
        this.params = params;
        this.context = context;
        this.events = events;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // WebRTC's global initialization has to run before a factory can be constructed.
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                        .builder(PeerConnectionClient.this.context).createInitializationOptions());
                factory = new PeerConnectionFactory(new PeerConnectionFactory.Options());
                Timber.d("Peer connection factory created.");
            }
        });
    }

    /**
     * Creates the peer connection and the local tracks. Local video goes to localSink, remote video
     * to remoteRenderers; without a capturer no local video is sent.
     */
    public void init(VideoSink localSink, List<VideoRenderer.Callbacks> remoteRenderers,
                     VideoCapturer videoCapturer, SessionConfig sessionConfig) {
        // Stored on the caller's thread and read when the queued task reaches
        // createPeerConnectionInternal. Call this after the other init; if the factory is missing,
        // the task gives up.
        this.localSink = localSink;
        this.remoteRenderers = remoteRenderers;
        this.videoCapturer = videoCapturer;
        this.sessionConfig = sessionConfig;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Called before the factory exists or after an error, nothing is created, and
                // later offer, answer and candidate tasks then find peerConnection null and do
                // nothing.
                if (factory == null || isError) {
                    Timber.e("Peerconnection factory is not created");
                    return;
                }
                createPeerConnectionInternal();
            }
        });
    }

    private void createPeerConnectionInternal() {
        // Offers and answers both ask to receive audio and video, even when no local video is
        // sent.
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));

        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(sessionConfig.iceServers);
        rtcConfig.iceTransportsType = sessionConfig.iceTransportsType;
        MediaConstraints pcConstraints = new MediaConstraints();
        // Optional constraint asking for DTLS-SRTP key agreement on the connection.
        pcConstraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        peerConnection = factory.createPeerConnection(rtcConfig, pcConstraints, pcObserver);

        localStream = factory.createLocalMediaStream(LOCAL_STREAM_ID);
        // Video is set up only with a capturer. Capture starts at once, and the track starts
        // disabled if publisherMuted is already set, so a user who muted before connecting stays
        // muted.
        if (videoCapturer != null) {
            videoSource = factory.createVideoSource(videoCapturer);
            videoCapturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            localVideoTrack.setEnabled(!publisherMuted);
            localVideoTrack.addSink(localSink);
            localStream.addTrack(localVideoTrack);
        }
        // The audio track is always created and follows publisherMuted in the same way.
        audioSource = factory.createAudioSource(new MediaConstraints());
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(!publisherMuted);
        localStream.addTrack(localAudioTrack);
        // Stream-based API: the whole local stream is attached, and the partner's media arrive
        // through PCObserver.onAddStream.
        peerConnection.addStream(localStream);
        Timber.d("Peer connection created.");
    }

    /**
     * Offering side, after init; the result comes back in SDPObserver.onCreateSuccess.
     */
    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    Timber.d("PC Create OFFER");
                    peerConnection.createOffer(sdpObserver, sdpConstraints);
                }
            }
        });
    }

    /**
     * Answering side; it must come after setRemoteDescription of the offer, which the executor's
     * ordering ensures when the calls are made in that order.
     */
    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    Timber.d("PC create ANSWER");
                    peerConnection.createAnswer(sdpObserver, sdpConstraints);
                }
            }
        });
    }

    /**
     * The configured codecs are moved to the front of the remote SDP too, before it is applied;
     * completion arrives in SDPObserver.onSetSuccess.
     */
    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                Timber.d("Set remote SDP.");
                peerConnection.setRemoteDescription(sdpObserver,
                        new SessionDescription(sdp.type, preferCodecs(sdp.description)));
            }
        });
    }

    /**
     * A candidate arriving before the peer connection exists, or after an error, is dropped
     * without notice.
     */
    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    peerConnection.removeIceCandidates(candidates);
                }
            }
        });
    }

    /**
     * Restarts capture only after stopVideoSource stopped it; otherwise the call does nothing.
     */
    public void startVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (videoCapturer != null && videoSourceStopped) {
                    Timber.d("Restart video source.");
                    videoCapturer.startCapture(VIDEO_WIDTH, VIDEO_HEIGHT, VIDEO_FPS);
                    videoSourceStopped = false;
                }
            }
        });
    }

    public void stopVideoSource() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If stopCapture is interrupted, the interruption is only logged and the source is
                // still marked stopped.
                if (videoCapturer != null && !videoSourceStopped) {
                    Timber.d("Stop video source.");
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        Timber.e("stopCapture interrupted");
                    }
                    videoSourceStopped = true;
                }
            }
        });
    }

    /**
     * The cap would go on the video RTP sender's encodings; this WebRTC build exposes no RTP
     * senders, so the request is only logged.
     */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Timber.w("Video bitrate cap of " + maxBitrateKbps + " kbps not applied: no RTP sender available");
            }
        });
    }

    /**
     * Tasks queued before close still run first. Then the connection is disposed before the
     * sources and capturer, the factory after them, and the EGL base last. Only after that is the
     * listener told, on the main thread.
     */
    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Timber.d("Closing peer connection.");
                if (peerConnection != null) {
                    peerConnection.dispose();
                    peerConnection = null;
                }
                if (audioSource != null) {
                    audioSource.dispose();
                    audioSource = null;
                }
                if (videoCapturer != null) {
                    try {
                        videoCapturer.stopCapture();
                    } catch (InterruptedException e) {
                        Timber.e("stopCapture interrupted");
                    }
                    videoCapturer.dispose();
                    videoCapturer = null;
                }
                if (videoSource != null) {
                    videoSource.dispose();
                    videoSource = null;
                }
                localStream = null;
                localVideoTrack = null;
                localAudioTrack = null;
                remoteVideoTrack = null;
                remoteAudioTrack = null;
                if (factory != null) {
                    factory.dispose();
                    factory = null;
                }
                rootEglBase.release();
                // Captured into a final local so the posted callback reaches the listener set at
                // init.
                final PeerConnectionEvents closedEvents = events;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        closedEvents.onPeerConnectionClosed();
                    }
                });
            }
        });
    }

    /**
     * Switches between the front and back camera.
     */
    public static class CycleCameraTask implements Runnable {
        private final PeerConnectionClient client;

        public CycleCameraTask(PeerConnectionClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            // Only a camera capturer can switch; the null argument means no completion callback is
            // asked for.
            if (client.videoCapturer instanceof CameraVideoCapturer) {
                Timber.d("Switch camera");
                ((CameraVideoCapturer) client.videoCapturer).switchCamera(null);
            } else {
                Timber.d("Will not switch camera, video capturer is not a camera");
            }
        }
    }

    /**
     * Turns the local video and audio on or off according to publisherMuted.
     */
    public static class MutePublisherTask implements Runnable {
        private final PeerConnectionClient client;

        public MutePublisherTask(PeerConnectionClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            // Both local tracks follow the one flag; a track that does not exist (no capturer, not
            // yet created, or after close) is skipped by setEnabled.
            setEnabled(client.localVideoTrack, client.localAudioTrack, !client.publisherMuted);
        }
    }

    /**
     * Turns the partner's video and audio on or off according to subscriberMuted.
     */
    public static class MuteSubscriberTask implements Runnable {
        private final PeerConnectionClient client;

        public MuteSubscriberTask(PeerConnectionClient client) {
            this.client = client;
        }

        @Override
        public void run() {
            // The remote tracks stay null until onAddStream and become null again after
            // onRemoveStream or close; until then this does nothing, and onAddStream applies the
            // flag itself.
            setEnabled(client.remoteVideoTrack, client.remoteAudioTrack, !client.subscriberMuted);
        }
    }

    private static void setEnabled(VideoTrack video, AudioTrack audio, boolean enabled) {
        if (video != null) {
            video.setEnabled(enabled);
        }
        if (audio != null) {
            audio.setEnabled(enabled);
        }
    }

    /**
     * May be called from WebRTC's own threads. Every call is logged, but the check and set of
     * isError runs on the executor, so only the first error reaches onRtcError.
     */
    private void reportError(final String errorMessage) {
        Timber.e("Peerconnection error: " + errorMessage);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            events.onRtcError(errorMessage);
                        }
                    });
                }
            }
        });
    }

    private void onMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Audio is reordered first, then video. Each pass returns the SDP unchanged when its section
     * or codec is missing.
     */
    private String preferCodecs(String sdpDescription) {
        return preferCodec(preferCodec(sdpDescription, params.audioCodec, "m=audio "), params.videoCodec, "m=video ");
    }

    /**
     * Moves the payload types of codec to the front of the format list of the first media section
     * starting with mediaPrefix. The SDP is returned unchanged when there is no such section or
     * codec.
     */
    private static String preferCodec(String sdpDescription, String codec, String mediaPrefix) {
        String[] lines = sdpDescription.split("\r\n");
        // The pattern ends in one or more "/digits" groups, so both "a=rtpmap:98 VP9/90000" and
        // "a=rtpmap:111 opus/48000/2" match, case-insensitively. Worked example: "m=video 9
        // UDP/TLS/RTP/SAVPF 96 97 98 99" with codec type 98 becomes "m=video 9 UDP/TLS/RTP/SAVPF
        // 98 96 97 99".
        Pattern rtpmap = Pattern.compile("^a=rtpmap:(\\d+) " + codec + "(/\\d+)+$", Pattern.CASE_INSENSITIVE);
        int mLineIndex = -1;
        List<String> codecTypes = new ArrayList<>();
        for (int i = 0; i < lines.length; i++) {
            // First finds the m-line with the prefix. Then it collects matching payload types only
            // until the next "m=" line, so rtpmap lines of other sections are never used.
            if (mLineIndex == -1) {
                if (lines[i].startsWith(mediaPrefix)) {
                    mLineIndex = i;
                }
            } else if (lines[i].startsWith("m=")) {
                break;
            } else {
                Matcher matcher = rtpmap.matcher(lines[i]);
                if (matcher.matches()) {
                    codecTypes.add(matcher.group(1));
                }
            }
        }
        // m=<media> <port> <proto> <fmt> ...
        String[] parts = mLineIndex == -1 ? new String[0] : lines[mLineIndex].split(" ");
        // No matching payload type (which also covers a missing section), or an m-line with
        // nothing beyond its three fixed fields, leaves the SDP as it was.
        if (codecTypes.isEmpty() || parts.length <= 3) {
            return sdpDescription;
        }
        List<String> formats = new ArrayList<>(Arrays.asList(parts).subList(3, parts.length));
        // The codec's types are removed from wherever they stood and put right after the protocol
        // field; the other formats keep their relative order.
        formats.removeAll(codecTypes);
        List<String> newParts = new ArrayList<>(Arrays.asList(parts).subList(0, 3));
        newParts.addAll(codecTypes);
        newParts.addAll(formats);
        lines[mLineIndex] = join(newParts, " ");
        // split dropped the final line break, so the lines are rejoined with CRLF and one is
        // appended at the end.
        return join(Arrays.asList(lines), "\r\n") + "\r\n";
    }

    /**
     * The delimiter goes before each part only once the builder is non-empty, so leading empty
     * parts add none: ["", "x"] joins to "x".
     */
    private static String join(List<String> parts, String delimiter) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Called by the peer connection on its own thread; everything is handed on through executor.
     */
    private class PCObserver implements PeerConnection.Observer {
        /**
         * Each callback first passes through the executor, so it is ordered after work already
         * queued there, and only then goes to the main thread.
         */
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            events.onLocalIceCandidate(candidate);
                        }
                    });
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    onMainThread(new Runnable() {
                        @Override
                        public void run() {
                            events.onLocalIceCandidatesRemoved(candidates);
                        }
                    });
                }
            });
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            // Only CONNECTED and DISCONNECTED reach the listener, and FAILED becomes an error;
            // other states are only logged.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Timber.d("IceConnectionState: " + newState);
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                events.onIceConnected();
                            }
                        });
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                events.onIceDisconnected();
                            }
                        });
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            // A stream's tracks are taken only when it holds exactly one of that kind. Each remote
            // renderer gets its own VideoRenderer on the video track, and both tracks then follow
            // subscriberMuted.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    if (stream.videoTracks.size() == 1) {
                        remoteVideoTrack = stream.videoTracks.get(0);
                        for (VideoRenderer.Callbacks renderer : remoteRenderers) {
                            remoteVideoTrack.addRenderer(new VideoRenderer(renderer));
                        }
                    }
                    if (stream.audioTracks.size() == 1) {
                        remoteAudioTrack = stream.audioTracks.get(0);
                    }
                    setEnabled(remoteVideoTrack, remoteAudioTrack, !subscriberMuted);
                }
            });
        }

        @Override
        public void onRemoveStream(final MediaStream stream) {
            // Only drops the references; the tracks are not disposed here.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    remoteVideoTrack = null;
                    remoteAudioTrack = null;
                }
            });
        }
    }

    /**
     * The offering side creates the offer and sets it locally, then sets the remote answer; the
     * answering side sets the remote offer, then creates and sets the answer. The local description
     * goes out once it is set.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Runs on WebRTC's callback thread, not the executor, so localSdp is checked and set
            // here directly.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            // The codec-reordered copy is what gets stored, set locally and later sent to the
            // partner.
            final SessionDescription sdp = new SessionDescription(origSdp.type, preferCodecs(origSdp.description));
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        Timber.d("Set local SDP from " + sdp.type);
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            // Called after both setLocalDescription and setRemoteDescription; the check below
            // tells which one just finished.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    // The local description was just set if the other one is already there
                    // (answering side) or missing (offering side).
                    boolean localSet = sessionConfig.isOffer
                            ? peerConnection.getRemoteDescription() == null
                            : peerConnection.getLocalDescription() != null;
                    // Offering side: setting the local offer leaves the remote description null,
                    // so the offer is sent; setting the answer later makes the check false.
                    // Answering side: setting the remote offer leaves the local description null,
                    // so nothing is sent; setting the local answer then sends it.
                    if (localSet) {
                        final SessionDescription sdp = localSdp;
                        onMainThread(new Runnable() {
                            @Override
                            public void run() {
                                events.onLocalDescription(sdp);
                            }
                        });
                    }
                }
            });
        }

        /**
         * Create and set failures both go through reportError, so together they yield at most one
         * onRtcError.
         */
        @Override
        public void onCreateFailure(String error) {
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
