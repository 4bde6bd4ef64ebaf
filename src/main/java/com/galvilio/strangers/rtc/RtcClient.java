/*
 * Runs a WebRTC video call as a ChatController. On connect, it builds two SurfaceViewRenderers, an
 * audio manager, a camera capturer and a PeerConnectionClient on the main thread; the offering
 * side then creates an offer after a delay. Local SDP and ICE candidates are serialized to JSON
 * and sent to peerId through app.connection. Incoming signaling arrives in onRTCData and is
 * applied to the peer connection, and the receiving side answers any offer it accepts. Two proxies
 * route local and remote frames to whichever view is current. ICE connect starts the chat, ICE
 * disconnect or an error stops it, and onCallEnd tears everything down in a fixed order.
 */
package com.galvilio.strangers.rtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import timber.log.Timber;

import com.galvilio.strangers.App;
import com.galvilio.strangers.AdConfig;
import com.galvilio.strangers.activities.chat.ChatActivity;
import com.galvilio.strangers.activities.chat.VideoChatActivity;
import com.galvilio.strangers.chat.ChatController;
import com.galvilio.strangers.logic.ChatManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;

/**
 * Implements the peer connection events, EGL frame listener and renderer events that the shown
 * code hands to PeerConnectionClient and the views; all event handlers are final.
 */
public final class RtcClient extends ChatController
        implements PeerConnectionClient.PeerConnectionEvents,
        EglRenderer.FrameListener, RendererCommon.RendererEvents {
    /**
     * Used only to post the delayed offer in onConnect.
     */
    private Handler mainHandler = new Handler();
    /**
     * Read when onConnect builds the SessionConfig and on every incoming offer or answer, so it
     * must be set before onConnect runs.
     */
    public boolean initiator;
    public SurfaceViewRenderer remoteView;
    private SurfaceViewRenderer localView;
    public PeerConnectionClient peerConnection;
    private PeerConnectionClient.ConnectionParams connectionParams;
    private SessionConfig sessionConfig;
    /**
     * Passed unchanged into SessionConfig in onConnect; defaultIceServers supplies one possible
     * list.
     */
    public List<PeerConnection.IceServer> iceServers;
    /**
     * True means the local camera renders into remoteView and the remote stream renders into
     * localView.
     */
    private boolean feedsSwapped;
    /**
     * Null until the first onConnect, then false until onIceConnected sets it.
     */
    private Boolean iceConnected;
    /**
     * One-shot request: onFrame clears the flag on the first frame after it is set and hands the
     * encoded image to snapshotCallback.
     */
    public VideoChatActivity.ReportTask snapshotCallback;
    public boolean snapshotRequested = false;
    private final RendererCallbacksProxy remoteRenderProxy = new RendererCallbacksProxy();
    private final VideoSinkProxy localSinkProxy = new VideoSinkProxy();
    /**
     * Holds remoteRenderProxy for the peer connection; onConnect adds it and onCallEnd clears the
     * list, so the two calls must stay paired or the proxy is registered twice.
     */
    private final List<VideoRenderer.Callbacks> renderCallbacks = new ArrayList<>();
    public ChatManager.StreamEngines streamEngine = ChatManager.StreamEngines.GINGERBOX;
    private RTCAudioManager audioManager;

    public RtcClient(App app) {
        super(app);
        Timber.v("Initializing");
    }

    @Override
    public final void onConnect() {
        super.onConnect();
        Timber.v("onConnect");
        iceConnected = false;
        // All setup is posted because views are created here; fields such as peerConnection stay
        // null until this runnable runs, and messages arriving before then are dropped by their
        // null checks.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                localView = new SurfaceViewRenderer(app.getApplicationContext());
                remoteView = new SurfaceViewRenderer(app.getApplicationContext());

                sessionConfig = new SessionConfig(iceServers, initiator, AdConfig.iceTransportPolicy);
                connectionParams = new PeerConnectionClient.ConnectionParams("VP8", "OPUS");
                startAudioManager();
                renderCallbacks.add(remoteRenderProxy);
                peerConnection = new PeerConnectionClient();

                // Both views share the peer connection's EGL context, so peerConnection has to be
                // created before either init call.
                localView.init(peerConnection.eglBaseContext(), null);
                localView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                localView.setZOrderMediaOverlay(true);
                localView.setEnableHardwareScaler(true);
                // Tapping the small view toggles which view shows which feed.
                localView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSwappedFeeds(!feedsSwapped);
                    }
                });
                remoteView.init(peerConnection.eglBaseContext(), null);
                remoteView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                remoteView.setEnableHardwareScaler(true);

                // Starts swapped, so the user's own camera fills remoteView until
                // onFirstFrameRendered unswaps it.
                setSwappedFeeds(true /* isSwappedFeeds */);

                snapshotRequested = false;
                Context applicationContext = app.getApplicationContext();
                // The two init calls are ordered: the first supplies parameters, context and this
                // event listener, and the second supplies sinks, the capturer and the session
                // config.
                peerConnection.init(connectionParams, applicationContext, RtcClient.this);

                // May be null when no camera could be opened; it is passed on as is.
                VideoCapturer videoCapturer = createVideoCapturer();

                peerConnection.init(localSinkProxy, renderCallbacks, videoCapturer, sessionConfig);

                if (sessionConfig.isOffer) {
                    // After 2000 ms, the offer is created only if the call was not torn down and
                    // the chat state is still CONNECT; otherwise the chat is stopped with
                    // stopIfActive(false).
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (peerConnection != null && app.chatManager.state == ChatManager.ChatState.CONNECT) {
                                peerConnection.createOffer();
                            } else {
                                app.chatManager.stopIfActive(false);
                            }
                        }
                    }, 2000);
                }
            }
        });
    }

    /**
     * The device-change callback only logs; no routing decision is made here.
     */
    private void startAudioManager() {
        audioManager = new RTCAudioManager(app.getApplicationContext());
        Timber.d("Starting the audio manager...");
        audioManager.start(new RTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(RTCAudioManager.AudioDevice device,
                                             Set<RTCAudioManager.AudioDevice> availableDevices) {
                onAudioManagerDevicesChanged(device, availableDevices);
            }
        });
    }

    private static void onAudioManagerDevicesChanged(RTCAudioManager.AudioDevice device,
                                                     Set<RTCAudioManager.AudioDevice> availableDevices) {
        Timber.d("onAudioManagerDevicesChanged: " + availableDevices + ", selected: " + device);
    }

    /**
     * Always posts to the main looper, even when already on the main thread, so the runnable runs
     * later rather than inline.
     */
    private static void runOnMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Returns a new list each call with two STUN entries only, so this list alone yields no relay
     * candidates.
     */
    public static List<PeerConnection.IceServer> defaultIceServers() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());
        iceServers.add(PeerConnection.IceServer.builder("stun:stun.services.mozilla.com").createIceServer());
        return iceServers;
    }

    /**
     * Prefers the Camera2 enumerator when the platform supports it, otherwise falls back to
     * Camera1; the result is null when createCapturer finds no usable camera.
     */
    private VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;
        if (Camera2Enumerator.isSupported(app.getApplicationContext())) {
            Timber.d("Creating capturer using camera2 API.");
            videoCapturer = createCapturer(new Camera2Enumerator(app.getApplicationContext()));
        } else {
            Timber.d("Creating capturer using camera1 API.");
            videoCapturer = createCapturer(new Camera1Enumerator(false));
        }

        if (videoCapturer == null) {
            Timber.e("Failed to open camera in createVideoCapturer");
            videoCapturer = null;
        }
        return videoCapturer;
    }

    /**
     * Makes two passes: front-facing devices first, then all others, skipping any device whose
     * capturer comes back null. For example, with devices "0" (back) and "1" (front), pass one
     * tries "1"; if that yields null, pass two tries "0". An empty device list returns null.
     */
    private static VideoCapturer createCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Timber.d("Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Timber.d("Creating front facing camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Timber.d("Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Timber.d("Creating other camera capturer.");
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    /**
     * Dispatches on the "type" field; optString yields an empty string when it is absent, which
     * falls to the unknown branch. JSON parsing happens on the calling thread, and only candidate
     * changes are posted to the main thread.
     */
    @Override
    public final void onRTCData(String data, JSONObject json) {
        super.onRTCData(data, json);
        try {
            String type = json.optString("type");
            if (type.equals("candidate")) {
                final IceCandidate candidate = jsonToCandidate(json);
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (peerConnection != null) {
                            Timber.v("Add remote ICE candidate: " + candidate);
                            peerConnection.addRemoteIceCandidate(candidate);
                        } else {
                            Timber.e("Received ICE candidate for a non-initialized peer connection.");
                        }
                    }
                });
            } else if (type.equals("remove-candidates")) {
                // Every entry is parsed before anything is posted, so one malformed candidate
                // throws JSONException and none of the removals is applied.
                JSONArray candidateArray = json.getJSONArray("candidates");
                final IceCandidate[] candidates = new IceCandidate[candidateArray.length()];
                for (int i = 0; i < candidateArray.length(); ++i) {
                    IceCandidate candidate = jsonToCandidate(candidateArray.getJSONObject(i));
                    candidates[i] = candidate;
                }
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (peerConnection != null) {
                            for (IceCandidate candidate: candidates) {
                                Timber.v("Remove remote ICE candidate: " + candidate);
                            }
                            peerConnection.removeRemoteIceCandidates(candidates);
                        } else {
                            Timber.e("Received ICE candidate removals for a non-initialized peer connection.");
                        }
                    }
                });
            } else if (type.equals("answer")) {
                // An answer is accepted only by the initiator and an offer only by the receiver;
                // fromCanonicalForm maps the type string to the matching SessionDescription type.
                // onRemoteDescription runs on the calling thread here, not posted.
                if (initiator) {
                    onRemoteDescription(new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(type),
                            json.getString("sdp")));
                } else {
                    Timber.e("Received answer for call initiator");
                }
            } else if (type.equals("offer")) {
                if (!initiator) {
                    onRemoteDescription(new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(type),
                            json.getString("sdp")));
                } else {
                    Timber.e("Received offer for call receiver");
                }
            } else {
                Timber.e("Unknown data in onRTCData");
            }
        } catch (JSONException e) {
            Timber.e("JSONException in onRTCData: " + e.toString());
        }
    }

    /**
     * Restarts the camera that onPause stopped and restores full remote frame rate.
     */
    @Override
    public final void onResume(ChatActivity activity) {
        super.onResume(activity);
        if (peerConnection != null) {
            peerConnection.startVideoSource();
        }
        if (remoteView != null)
            remoteView.disableFpsReduction();
    }

    /**
     * Needs both views to be non-null. Whichever view shows the local camera is mirrored: with
     * true, local frames go to remoteView (mirrored) and remote frames to localView (not
     * mirrored); with false, the reverse.
     */
    private void setSwappedFeeds(boolean isSwappedFeeds) {
        Timber.d("setSwappedFeeds: " + isSwappedFeeds);
        feedsSwapped = isSwappedFeeds;
        localSinkProxy.setTarget(isSwappedFeeds ? remoteView : localView);
        remoteRenderProxy.setTarget(isSwappedFeeds ? localView : remoteView);
        remoteView.setMirror(isSwappedFeeds);
        localView.setMirror(!isSwappedFeeds);
    }

    /**
     * Detaching the proxies first makes frames arriving during teardown get dropped instead of
     * reaching released views. Each field is nulled after release so the guards in onResume,
     * onPause and a repeated onCallEnd skip it.
     */
    @Override
    public final void onCallEnd(ChatActivity activity) {
        Thread.setDefaultUncaughtExceptionHandler(null);

        // Disconnect proxies and render callbacks.
        remoteRenderProxy.setTarget(null);
        localSinkProxy.setTarget(null);
        if (localView != null) {
            localView.release();
            localView = null;
        }
        if (remoteView != null) {
            remoteView.release();
            remoteView = null;
        }
        renderCallbacks.clear();

        // Close peer connection.
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }

        // Stop audio manager
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }

        super.onCallEnd(activity);
    }

    /**
     * Stops the camera source and pauses remote rendering while the activity is in the background.
     */
    @Override
    public final void onPause(ChatActivity activity) {
        super.onPause(activity);
        if (peerConnection != null) {
            peerConnection.stopVideoSource();
        }
        if (remoteView != null)
            remoteView.pauseVideo();
    }

    @Override
    public final void attachViews(ChatActivity activity) {
        // Casts to VideoChatActivity, so any other ChatActivity subclass throws
        // ClassCastException. The views passed are null before onConnect's posted work runs or
        // after onCallEnd.
        super.attachViews(activity);
        ((VideoChatActivity) activity).attachSubscriberView(remoteView);
        ((VideoChatActivity) activity).attachPublisherView(localView);
    }

    /**
     * -------------------------------------------------------------------
     * PeerConnectionClient.PeerConnectionEvents interface
     * --------------------------------------------------------------------
     **/

    @Override
    public final void onLocalDescription(SessionDescription sdp) {
        // The JSON type is taken from sessionConfig.isOffer, not from sdp.type. A JSON failure
        // returns before sending and before the bitrate cap is applied.
        Timber.v("onLocalDescription: Sending " + sdp.type);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("sdp", sdp.description);
            jsonObject.put("type", sessionConfig.isOffer ? "offer" : "answer");
        } catch (JSONException e) {
            Timber.v(e);
            return;
        }

        app.connection.sendRtcData(peerId, jsonObject);
        // A bitrate of zero or less leaves the peer connection's bitrate unchanged.
        if (connectionParams.videoMaxBitrate > 0) {
            Timber.d("Set video maximum bitrate: " + connectionParams.videoMaxBitrate);
            peerConnection.setVideoMaxBitrate(connectionParams.videoMaxBitrate);
        }
    }

    /**
     * region ICE candidate
     */

    private static void putJson(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the same keys as onLocalIceCandidate except "type"; jsonToCandidate later reads only
     * id, label and candidate, ignoring serverUrl.
     */
    private static JSONObject candidateToJson(IceCandidate candidate) {
        JSONObject json = new JSONObject();
        putJson(json, "label", candidate.sdpMLineIndex);
        putJson(json, "id", candidate.sdpMid);
        putJson(json, "candidate", candidate.sdp);
        putJson(json, "serverUrl", candidate.serverUrl);
        return json;
    }

    /**
     * Throws JSONException when id, label or candidate is missing, or when label is not an
     * integer; callers in onRTCData catch it.
     */
    private static IceCandidate jsonToCandidate(JSONObject json) throws JSONException {
        return new IceCandidate(
                json.getString("id"), json.getInt("label"), json.getString("candidate"));
    }

    /**
     * Sends one candidate with type "candidate", the form that onRTCData's first branch parses on
     * the other side.
     */
    @Override
    public final void onLocalIceCandidate(IceCandidate candidate) {
        Timber.v("Add local ICE candidate: " + candidate.toString());
        JSONObject json = new JSONObject();
        putJson(json, "type", "candidate");
        putJson(json, "label", candidate.sdpMLineIndex);
        putJson(json, "id", candidate.sdpMid);
        putJson(json, "candidate", candidate.sdp);
        putJson(json, "serverUrl", candidate.serverUrl);
        app.connection.sendRtcData(peerId, json);
    }

    /**
     * Sends all removed candidates in one "remove-candidates" message, matching the array parsed
     * in onRTCData.
     */
    @Override
    public final void onLocalIceCandidatesRemoved(final IceCandidate[] candidates) {
        JSONObject json = new JSONObject();
        putJson(json, "type", "remove-candidates");
        JSONArray jsonArray = new JSONArray();
        for (final IceCandidate candidate : candidates) {
            Timber.v("Remove local ICE candidate: " + candidate.toString());
            jsonArray.put(candidateToJson(candidate));
        }
        putJson(json, "candidates", jsonArray);
        app.connection.sendRtcData(peerId, json);
    }

    /**
     * endregion
     */

    @Override
    public final void onIceConnected() {
        Timber.v("ICE connected");
        iceConnected = true;
        onFirstFrameRendered();
    }

    @Override
    public final void onIceDisconnected() {
        Timber.v("ICE disconnected");
        iceConnected = false;
        // Losing ICE ends the chat through stopIfActive(true), unlike the false passed on errors
        // and on a failed delayed offer.
        app.chatManager.stopIfActive(true);
    }

    @Override
    public final void onPeerConnectionClosed() {
        Timber.d("Peer connection closed");
    }

    /**
     * Kept so that a new error cancels the previous toast instead of stacking another.
     */
    Toast toast;

    @Override
    public final void onRtcError(final String message) {
        Timber.e(message);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (toast != null)
                    toast.cancel();
                toast = Toast.makeText(app.getCurrentActivity(), message, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        // Runs immediately on the calling thread, while the toast is only posted, so the chat may
        // already be stopped when the toast shows.
        app.chatManager.stopIfActive(false);
    }

    /**
     * Sets the remote SDP; only the non-offering side then creates an answer, whose SDP comes back
     * through onLocalDescription.
     */
    private void onRemoteDescription(final SessionDescription sdp) {
        if (peerConnection == null) {
            Timber.e("Received remote SDP for non-initialized peer connection.");
            return;
        }
        Timber.v("onRemoteDescription: Received remote " + sdp.type);
        peerConnection.setRemoteDescription(sdp);
        if (!sessionConfig.isOffer) {
            Timber.v("onRemoteDescription: Creating ANSWER");
            // Create answer. Answer SDP will be sent to offering client in
            // PeerConnectionEvents.onLocalDescription.
            peerConnection.createAnswer();
        }
    }

    @Override
    public final void onFirstFrameRendered() {
        Timber.v("onFirstFrameRendered");
        // Unswapping sends the remote feed to remoteView and the local camera to localView before
        // the chat manager is told the chat has started.
        setSwappedFeeds(false);
        app.chatManager.startChat();
    }

    @Override
    public final void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        Timber.v("onFrameResolutionChanged: " + videoWidth + ", " + videoHeight + ", " + rotation);
    }

    @Override
    public final void onFrame(Bitmap bitmap) {
        Timber.v("onFrame");
        if (snapshotRequested) {
            snapshotRequested = false;
            Timber.v("saveShot");
            if (snapshotCallback != null) {
                String imageDataString = null;
                if (bitmap != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                    byte[] imageData = stream.toByteArray();
                    imageDataString = Base64.encodeToString(imageData, Base64.DEFAULT);
                }
                snapshotCallback.reason = imageDataString;
                snapshotCallback.run();
            }
        }
    }

    /**
     * Lets the local video track keep one fixed sink while setSwappedFeeds retargets it;
     * synchronization keeps a retarget from interleaving with frame delivery, and frames are
     * dropped while the target is null.
     */
    private static final class VideoSinkProxy implements VideoSink {
        private VideoSink target;

        VideoSinkProxy() {
        }

        @Override
        public final synchronized void onFrame(VideoFrame frame) {
            if (target == null) {
                Timber.d("Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        public final synchronized void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    /**
     * Same retargeting role for remote frames. A dropped I420 frame still goes through
     * VideoRenderer.renderFrameDone, so it is released just as a real renderer would release it
     * after drawing.
     */
    private static final class RendererCallbacksProxy implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;

        @Override
        public final synchronized void renderFrame(VideoRenderer.I420Frame frame) {
            if (target == null) {
                Timber.d("Dropping frame in proxy because target is null.");
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        public final synchronized void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }
    }
}
