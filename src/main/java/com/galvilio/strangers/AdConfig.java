package com.galvilio.strangers;

import org.webrtc.PeerConnection;

/**
 * Process-wide settings. The non-final fields can be reassigned at runtime.
 */
public final class AdConfig {

  public static boolean enableMedia = true;

  public static int maxConnections = 3;

  public static int maxRetries = 3;

  public static int maxPeers = 8;

  public static boolean enableLogging = true;

  public static final PeerConnection.IceTransportsType iceTransportPolicy = PeerConnection.IceTransportsType.ALL;
}
