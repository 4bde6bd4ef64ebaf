package com.galvilio.strangers.rtc;

import org.webrtc.PeerConnection;

import java.util.List;

/**
 * What one video chat's peer connection is set up with: the ICE servers from "chatStart", whether
 * this side makes the offer, and the ICE transport policy.
 */
public class SessionConfig {
    public final List<PeerConnection.IceServer> iceServers;
    public final boolean isOffer;
    public final PeerConnection.IceTransportsType iceTransportsType;

    public SessionConfig(List<PeerConnection.IceServer> iceServers, boolean initiator,
                         PeerConnection.IceTransportsType iceTransportsType) {
        this.iceServers = iceServers;
        this.isOffer = initiator;
        this.iceTransportsType = iceTransportsType;
    }
}
