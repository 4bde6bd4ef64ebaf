/*
 * Holds app-wide ad settings and the ICE transport policy as static fields, so every reader shares
 * one set of mutable values and an AdConfig instance carries no state of its own.
 */
package com.galvilio.strangers;

import org.webrtc.PeerConnection;

public final class AdConfig {

  public static boolean interstitialEnabled = true;

  public static int interstitialIntervalMale = 3;

  public static int interstitialIntervalFemale = 3;

  public static int interstitialInterval = 8;

  public static boolean adsEnabled = true;

  public static final PeerConnection.IceTransportsType iceTransportPolicy = PeerConnection.IceTransportsType.ALL;
}
