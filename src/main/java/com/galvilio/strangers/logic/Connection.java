/*
 * Keeps one socket.io connection to the chat backend and turns its events into app state and
 * screen changes. The constructor registers a listener for every server event. connect() opens the
 * socket, and the connect listener sends a handshake. The handshake reply stores the session, user
 * identifier, location and ad settings, tells the launch screen it is ready, and starts a 4-second
 * loop that sends heartbeats and disconnects idle sessions. The other listeners feed chat, match,
 * location and statistics events to the App's managers and activities. Errors and missed
 * heartbeats send the user back to the launch screen, and a failed connect attempt is retried once
 * after 5 seconds.
 */
package com.galvilio.strangers.logic;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.galvilio.strangers.App;
import com.galvilio.strangers.AdConfig;
import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.BaseActivity;
import com.galvilio.strangers.activities.ErrorDialogRunnable;
import com.galvilio.strangers.activities.LaunchActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.chat.ChatController;
import com.galvilio.strangers.chat.ChatProperties;
import com.galvilio.strangers.chat.ChatProperties.ChatPartner;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.model.Match;
import com.galvilio.strangers.rtc.RtcClient;
import com.galvilio.strangers.util.AppUtils;
import timber.log.Timber;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Every listener and helper reads and writes the shared fields below. Socket callbacks, the
 * main-thread Handler and an AsyncTask thread all touch them, and none of that access is
 * synchronized.
 */
public final class Connection {
  public App app;

  /**
   * Set from each handshake reply and sent back in the next handshake. emit() also adds it to any
   * payload that lacks it.
   */
  public String sessionIdentifier;
  String sessionPublicIdentifier;
  /**
   * Becomes true only after a handshake reply arrives while the launch screen exists.
   * errorListener clears it and passes the old value to the launch screen's error display.
   */
  public boolean ready = false;

  /**
   * Replaced by each handshake reply. It falls back to an empty object, so it is not null after a
   * handshake.
   */
  public JSONObject profile = new JSONObject();
  public boolean isAuthenticated = false;

  /**
   * Updated from the statistics in the handshake reply and in each heartbeat reply.
   */
  int onlineSessions = 0;

  /**
   * Runs the delayed reconnect and the repeating inactivity and heartbeat loop on the main thread.
   */
  Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Kept apart from socket.connected(): isConnected() asks the socket, while isConnecting() and
   * the reconnect logic use this field.
   */
  ConnectionStates state = ConnectionStates.DISCONNECTED;
  private enum ConnectionStates {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING
  }

  Socket socket;

  /**
   * A system property can override the backend address; otherwise the built-in default is used.
   */
  static final String BACKEND_URL = System.getProperty("strangers.backend", "https://backend.service.example");


  public Connection(App nApp) {
    app = nApp;

    IO.Options options = new IO.Options();

    // The socket's own reconnection is turned off, so the only retry is the single 5-second
    // attempt that errorListener schedules.
    options.reconnection = false;

    try {
      // A malformed URL leaves socket null. After that, emit() returns false and isConnected()
      // stays false.
      socket = IO.socket(BACKEND_URL, options);
    }
    catch (final URISyntaxException e) {
      Timber.d(e);
    }

    if (socket != null) {
      Timber.v("Socket initialized");

      // Each event name is bound to one listener. errorListener handles all three error events.
      socket

          .on("connect_error", errorListener)
          .on("connect_timeout", errorListener)
          .on("error", errorListener)
          .on("connect", connectListener)
          .on("handshake", handshakeListener)
          .on("locationUpdate", locationUpdateListener)
          .on("discoverSearchUpdate", discoverSearchListener)
          .on("chatStart", chatStartListener)
          .on("chatMessage", chatMessageListener)
          .on("chatStop", chatStopListener)
          .on("chatRTC", chatRtcListener)
          .on("heartbeat", heartbeatListener)
          .on("discoverStatistics", discoverStatisticsListener)
          .on("alert", alertListener)
          .on("matches", matchesListener)
          .on("matchMessages", matchMessagesListener)
          .on("matchRemove", matchRemoveListener)
          .on("matchMessageStatus", matchMessageStatusListener)
      ;

      Timber.v("Socket ready");
    } else {
      Timber.e("Socket failed to initialize");
    }
  }


  /**
   * Runs when the socket connects and answers with the handshake; the server's reply arrives in
   * handshakeListener.
   */
  private Emitter.Listener connectListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.i("Connected");

      state = ConnectionStates.CONNECTED;
      // Clearing this flag lets the next handshake reply start a fresh inactivity and heartbeat
      // loop for this connection.
      inactivityTimerStarted = false;

      JSONObject handshake = new JSONObject();

      final Context context = app.getApplicationContext();

      final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

      // A missing preference gives the empty string. handshakeListener compares the server's
      // identifier against this value to decide whether to store a new one.
      userIdentifier = sharedPref.getString("userIdentifier", "");

      if (userIdentifier.isEmpty()) {
        Timber.i("No userIdentifier available to load");
      } else {
        Timber.i("Loaded userIdentifier '" + userIdentifier + "'");
      }

      try {
        // On reconnect this sends the identifier from the previous handshake, so the server can
        // link the new connection to it.
        handshake.put("sessionIdentifier", sessionIdentifier);
        handshake.put("userIdentifier", userIdentifier);

        handshake.put("platform", "app-android");
        handshake.put("platformVersionName", "1.4.15");
        handshake.put("platformVersionCode", 72);
        handshake.put("platformAPI", Build.VERSION.SDK_INT);
        handshake.put("platformDetails", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") " + Build.VERSION.CODENAME + " " + Build.VERSION.INCREMENTAL);
        handshake.put("platformLocale", Locale.getDefault().toString());
        handshake.put("platformPackage", app.getPackageName());

        handshake.put("streamVersion", 2);

        handshake.put("locale", context.getResources().getString(R.string.locale));
        handshake.put("version", "production");
        handshake.put("serviceIdentifier", "strangers_app_android");
      } catch (JSONException e) {
        Timber.d(e);
      }

      // This succeeds because the socket already reports itself as connected inside this callback.
      emit("handshake", handshake);
    }
  };

  /**
   * Shows a server alert as a toast or a dialog on whatever activity is in front. With no current
   * activity the alert is dropped.
   */
  private Emitter.Listener alertListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onAlert");

      final JSONObject alert = (JSONObject) args[0];
      final Activity activity = app.getCurrentActivity();

      if (activity != null) {
        // Toasts and dialogs must be built on the UI thread, so all alert handling is moved there.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            int displayType = alert.optInt("displayType", 0);
            int messageCode = alert.optInt("messageCode", 0);
            String messageText = alert.optString("messageText");

            boolean unmoderated;
            int messageResource;

            // Code 1 shows the unknown-alert text with the unmoderated title, and code 2 shows the
            // like-received text. Any other code uses the server's messageText. For example, code
            // 7 with text "Hi" shows "Hi".
            switch (messageCode) {
              case 1:
                messageResource = R.string.alert_unknown;
                unmoderated = true;
                break;
              case 2:
                messageResource = R.string.chat_like_received;
                unmoderated = false;
                break;
              default:
                // An unknown code with no text has nothing to show. Otherwise messageCode is reset
                // to 0 so the steps below use messageText.
                if (messageText == null || messageText.isEmpty()) {
                  return;
                }
                // unknown codes fall back to the plain message text
                unmoderated = false;
                messageResource = 0;
                messageCode = 0;
                break;
            }

            // Codes 1 and 2 skip this check because their text comes from resources.
            if (messageCode == 0 && (messageText == null || messageText.isEmpty())) {
              return;
            }

            // displayType 0 shows a long toast and 1 shows a dialog. Any other value shows
            // nothing.
            if (displayType == 0) {
              if (messageCode == 0) {
                Toast.makeText(activity, messageText, Toast.LENGTH_LONG).show();
              } else {
                Toast.makeText(activity, messageResource, Toast.LENGTH_LONG).show();
              }
            } else if (displayType == 1) {
              Resources resources = activity.getResources();

              final AlertDialog dialog = new AlertDialog.Builder(activity).create();

              dialog.setTitle(unmoderated ? R.string.dialog_unmoderated_title : R.string.action_about);

              dialog.setMessage(messageCode == 0 ? messageText : activity.getResources().getString(messageResource));

              // The dialog cannot be dismissed by tapping outside it, so the user has to press one
              // of its buttons.
              dialog.setCancelable(false);

              dialog.setButton(DialogInterface.BUTTON_NEUTRAL, resources.getString(R.string.gocontinue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                }
              });

              // Only the unmoderated alert gets a second button that opens the disclaimer through
              // the current BaseActivity.
              if (messageCode == 1) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, resources.getString(R.string.action_community_guidelines), new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (app.getCurrentActivity() != null) {
                      ((BaseActivity) app.getCurrentActivity()).viewDisclaimer();
                    }
                  }
                });
              }

              dialog.show();
            }
          }
        });
      }
    }
  };

  /**
   * Applies a match list pushed by the server. It is ignored when the match manager has not been
   * created.
   */
  private Emitter.Listener matchesListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onMatches");

      if (app.matchManager == null) {
        Timber.e("Received matches without having matches initialized");
        return;
      }

      final JSONObject data = (JSONObject) args[0];

      // Clearing comes before parsing, so a "clear" event replaces the whole list instead of
      // adding to it.
      boolean shouldClear = data.optBoolean("clear", false);
      if (shouldClear) {
        app.matchManager.clearMatches();

        Timber.v("Cleared matches (source: network)");
      }

      final JSONArray jsonMatches = data.optJSONArray("matches");
      if (jsonMatches != null) {
        app.matchManager.parseJSONMatches(jsonMatches);
      }
    }
  };

  /**
   * Sets up a new chat when the server pairs this session with a partner. Partner details are then
   * shown on the search screen.
   */
  private Emitter.Listener chatStartListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onChatStart");

      final ChatManager chatManager = app.chatManager;

      markActive();

      final JSONObject data = (JSONObject) args[0];

      // A chat can only begin from the search state while the search screen exists. Any other case
      // stops the chat without a message.
      if (chatManager.state != ChatManager.ChatState.SEARCH || app.searchActivity == null) {
        // somehow we are not in search
        // silently cancel beginning chat

        chatManager.stopIfActive(false);
        return;
      }

      // parse message and setup chat

      final ChatProperties chatSettings = new ChatProperties();
      // The settings are attached to the chat manager before the engine callback runs, because
      // startChatConnect() in that callback works on this chat.
      chatManager.chatSettings = chatSettings;

      final String type = data.optString("type", "unknown");

      // "video" maps to 1, "text" to 2 and anything else, including a missing type, to 0. Only 1
      // sets up the WebRTC stream.
      chatSettings.chatType = type.equals("video") ? (byte) 1 : type.equals("text") ? (byte) 2 : (byte) 0;
      chatSettings.canSendLike = data.optBoolean("canSendLike", false);

      if (chatSettings.chatType == 1) {
        // setup basic WebRTC mediaChat (GingerBox)

        chatManager.setStreamEngine(ChatManager.StreamEngines.GINGERBOX, new Runnable() {
          @Override
          public void run() {
            final RtcClient stream = (RtcClient) chatManager.stream;

            // add ICE servers

            final JSONArray iceServers = data.optJSONArray("iceServers");

            stream.iceServers = new ArrayList<PeerConnection.IceServer>();

            // A video chatStart without an iceServers array adds none here and gets the defaults.
            for (int a = 0; iceServers != null && a < iceServers.length(); a++) {
              try {
                final JSONObject iceServerJSON = iceServers.getJSONObject(a);

                // An entry without a "url" throws here. Only that entry is skipped by the catch;
                // the loop goes on to the next one.
                final PeerConnection.IceServer.Builder iceServerBuilder = PeerConnection.IceServer.builder(iceServerJSON.getString("url"));

                if (iceServerJSON.has("username")) {
                  iceServerBuilder.setUsername(iceServerJSON.getString("username"));
                }
                if (iceServerJSON.has("credential")) {
                  iceServerBuilder.setPassword(iceServerJSON.getString("credential"));
                }

                final PeerConnection.IceServer iceServer = iceServerBuilder.createIceServer();

                stream.iceServers.add(iceServer);
                Timber.v("Added ICE server: " + iceServer.urls);
              } catch (JSONException e) {
                Timber.v(e);
              }
            }

            // Zero usable entries, whether the array was empty or every entry failed, falls back
            // to RtcClient's default servers.
            if (stream.iceServers.size() == 0) {
              stream.iceServers.addAll(RtcClient.defaultIceServers());

              Timber.i("Falling back to default ICE servers");
            }

            // store who should initiate the connection

            stream.initiator = data.optBoolean("shouldInitiate");

            // Connecting only starts after the ICE servers and the initiator flag are set, because
            // the stream needs both.
            chatManager.startChatConnect();
          }
        });
      } else {
        // no media stream (NONE)

        chatManager.setStreamEngine(ChatManager.StreamEngines.NONE, new Runnable() {
          @Override
          public void run() {
            chatManager.startChatConnect();
          }
        });
      }

      // -1 marks an unknown distance and is passed on as-is to the display calls below.
      chatSettings.distance = data.optInt("distance", -1);

      final ChatPartner partner = chatSettings.partner;
      final JSONObject partnerJSON = data.optJSONObject("partner");

      final UserProfile partnerProfile = new UserProfile();

      // The partner always gets a profile object, even when the server sent no partner data.
      partner.profile = partnerProfile;

      if (partnerJSON != null) {
        // get user profile

        partnerProfile.avatar = AppUtils.optString(partnerJSON, "avatar");
        partnerProfile.firstName = AppUtils.optString(partnerJSON, "firstName");
        partnerProfile.setGender(AppUtils.optString(partnerJSON, "gender"));
        // The cast keeps only the low eight bits, so ages outside -128..127 would wrap. A missing
        // age gives 0.
        partnerProfile.age = (byte) partnerJSON.optInt("age");

        final String level = AppUtils.optString(partnerJSON, "level");

        // A partner without a level counts as "guest".
        partner.level = (level == null) ? "guest" : level;

        // show profile data we have right now

        app.searchActivity.displayPartnerProfile(partnerProfile.gender, partnerProfile.age);

        // get geo data

        final JSONObject geoJSON = partnerJSON.optJSONObject("geo");

        if (geoJSON != null) {
          // display country code and city

          partnerProfile.countryCode = AppUtils.optString(geoJSON, "countryCode");
          partnerProfile.city = AppUtils.optString(geoJSON, "city");

          // City and distance are only shown when a country code is present.
          if (partnerProfile.countryCode != null) {
            app.searchActivity.displayPartnerLocation(chatSettings.distance, partnerProfile.countryCode, partnerProfile.city);
          }

          // display position

          if (geoJSON.has("latitude") && geoJSON.has("longitude")) {
            app.searchActivity.displayPartnerPosition(geoJSON.optDouble("latitude"), geoJSON.optDouble("longitude"), chatSettings.distance);
          }
        }
      }
    }
  };

  /**
   * Ends the current chat when the server says the partner left. A toast is shown unless the stop
   * is marked silent.
   */
  private Emitter.Listener chatStopListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onChatStop");

      final JSONObject body = (JSONObject) args[0];
      final boolean silent = body.optBoolean("isSilent", false);
      Timber.v("onChatStop: Search Allowed: " + body.optBoolean("searchAllowed", true));

      // The stop only applies while searching, connecting or chatting. In other states the event
      // is ignored.
      final boolean slaveIsLocked = app.chatManager.state == ChatManager.ChatState.SEARCH
          || app.chatManager.state == ChatManager.ChatState.CONNECT
          || app.chatManager.state == ChatManager.ChatState.CHAT;

      if (slaveIsLocked) {
        if (!silent) {
          AppUtils.showToast(app.getCurrentActivity(), R.string.alert_left_conversation, Toast.LENGTH_LONG);
        }

        // A missing searchAllowed counts as true and is passed to stopIfActive.
        app.chatManager.stopIfActive(body.optBoolean("searchAllowed", true));
      }
    }
  };

  /**
   * Adds an incoming chat message to the chat screen's message list.
   */
  private Emitter.Listener chatMessageListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onChatMessage");

      // check if currently in chat

      if (app.chatActivity == null || app.chatManager.state != ChatManager.ChatState.CHAT) {
        if (app.chatActivity == null) {
          Timber.w("WAT WAT WAT");
        } else if (app.chatManager.state != ChatManager.ChatState.CHAT) {
          Timber.w("UH UH UH");
        }

        Timber.w("Tried to process received message, but currently not in chat (@thread)");
        return;
      }

      // The chat state is checked twice, here on the socket thread and again on the UI thread,
      // because the chat activity or its fragment can be destroyed in between.
      final JSONObject body = (JSONObject) args[0];
      final String message = body.optString("message");

      app.chatActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // check if the activity still exists

          if (app.chatActivity == null || app.chatActivity.messagesFragment == null) {
            Timber.w("Tried to process received message, but currently not in chat (@UI thread)");
            return;
          }

          // add incoming message to chat history

          app.chatActivity.messagesFragment.addMessage(message, false);
        }
      });
    }
  };

  /**
   * Passes WebRTC signalling data from the partner to the active stream. Both objects and a
   * non-empty public identifier are required.
   */
  private Emitter.Listener chatRtcListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onChatRTC");

      final JSONObject body = (JSONObject) args[0];

      final JSONObject rtcData = body.optJSONObject("rtcData");
      final JSONObject session = body.optJSONObject("session");

      if (session == null || rtcData == null) {
        Timber.w("Invalid session or rtcData in onChatRTC");
        return;
      }

      final String publicIdentifier = session.optString("publicIdentifier");

      if (publicIdentifier == null || publicIdentifier.isEmpty()) {
        Timber.w("Invalid session public identifier in onChatRTC");
        return;
      }

      // check if we're currently in a chat session

      final ChatManager.ChatState chatState = app.chatManager.state;

      // Signalling only matters while connecting or chatting. In other states the data is logged
      // and dropped.
      if (chatState == ChatManager.ChatState.CONNECT || chatState == ChatManager.ChatState.CHAT) {
        // The stream is used on the main thread, and the null check runs there because the stream
        // may have been cleared after this check.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // the stream can be null

            ChatController stream = app.chatManager.stream;
            if (stream != null)
              stream.handleRtcData(publicIdentifier, rtcData);
          }
        });
      } else {
        Timber.w("Invalid state in onChatRTC");
      }
    }
  };

  /**
   * Adds new messages to known matches, then refreshes the home screen.
   */
  private Emitter.Listener matchMessagesListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onMatchMessages");

      final JSONObject data = (JSONObject) args[0];

      final JSONArray matches = data.optJSONArray("matches");

      final MatchManager matchManager = app.matchManager;

      // An event with no matches array processes none.
      for (int i = 0; matches != null && i < matches.length(); i++) {
        Timber.d("Processing parseJSONMatchMessages");

        final JSONObject matchJSON = matches.optJSONObject(i);

        if (matchJSON == null) {
          Timber.w("Received null match");
        } else {
          // A missing id reads as 0. A 0 id, or an id with no known match, returns from the
          // listener, so later entries and the refresh below do not run.
          final long matchId = matchJSON.optLong("id");

          if (matchId == 0) {
            Timber.e("Invalid matchId in parseMatchMessages.");
            return;
          }

          final Match match = matchManager.app.matchManager.findMatch(matchId);

          if (match == null) {
            Timber.e("Failed to lookup Match during parseMatchMessages.");
            return;
          }

          // The raw messages array, which may be null, goes to the match to parse.
          match.addMessages(matchJSON.optJSONArray("messages"));
        }
      }

      // The refresh runs once after all entries are processed, not once per match.
      if (matchManager.app.homeActivity != null) {
        matchManager.app.homeActivity.refreshCurrentFragment();
      }
    }
  };

  /**
   * Status updates are only logged; no state changes.
   */
  private Emitter.Listener matchMessageStatusListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      final JSONObject data = (JSONObject) args[0];

      Timber.d("onMatchMessageStatus: " + data.toString());
    }
  };

  /**
   * Removes a match only when the id is positive and the server marks it as removed.
   */
  private Emitter.Listener matchRemoveListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onMatchRemove");

      final JSONObject data = (JSONObject) args[0];

      final long matchId = data.optLong("matchId");

      final boolean isRemoved = data.optBoolean("isRemoved");

      if (matchId > 0 && isRemoved) {
        app.matchManager.removeMatchById(matchId);
      }
    }
  };

  /**
   * Unix time in seconds. The inactivity loop disconnects once this is more than 240 seconds old
   * and the app is idle.
   */
  public long lastActivityTime = System.currentTimeMillis() / 1000L;
  boolean inactivityTimerStarted = false;

  /**
   * Counts handshakes that reached the ready state.
   */
  int connectionCount = 0;
  /**
   * Goes up by one for each heartbeat sent and back to 0 for each heartbeat received.
   * sendHeartbeat() disconnects once it reaches 4.
   */
  int missedHeartbeats = 0;

  private Emitter.Listener heartbeatListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onHeartbeat is called");

      // Any heartbeat reply counts as a live link, whether or not it carries statistics.
      missedHeartbeats = 0;

      final JSONObject data = (JSONObject) args[0];
      final JSONObject statistics = data.optJSONObject("statistics");

      if (statistics != null) {
        onlineSessions = statistics.optInt("onlineSessions");
      }
    }
  };

  /**
   * Passes the recent-avatar list and the session count to settings. It needs both an avatars
   * array and settings.
   */
  private Emitter.Listener discoverStatisticsListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      Timber.v("onDiscoverStatistics is called");

      final JSONObject data = (JSONObject) args[0];
      final JSONArray avatars = data.optJSONArray("avatars");

      if (avatars != null && app.settings != null)
        app.settings.parseJSONRecentAvatars(data.optInt("sessionsCount"), avatars);
    }
  };

  /**
   * Set by each handshake reply and passed to the launch screen's onConnectionReady().
   */
  public boolean userIdentifierChanged;
  String userIdentifier;


  /**
   * Returns false without sending when there is no socket or it is not connected. Callers that
   * ignore the result lose the event silently.
   */
  public boolean emit(String event, JSONObject payload) {
    if (socket == null) {
      Timber.w("Failed to emit " + event + ". mSocket not available.");
      return false;
    }

    if (!isConnected()) {
      Timber.w("Failed to emit " + event + ". Currently not connected.");
      return false;
    }

    // isNull is true both for a missing key and for a JSON null. The session identifier is only
    // filled in when it is non-empty.
    if (payload.isNull("sessionIdentifier")) {
      if (sessionIdentifier != null && !sessionIdentifier.isEmpty()) {
        try {
          payload.put("sessionIdentifier", sessionIdentifier);
        } catch (Exception e) {
          Timber.d(e);
        }
      }
    }

    socket.emit(event, payload);

    Timber.v("Sent event: " + event);

    return true;
  }

  /**
   * Returns false while already connected or connecting. RECONNECTING does not count as
   * connecting, so the delayed retry can call this.
   */
  public boolean connect() {
    if (isConnected() || isConnecting()) {
      return false;
    }

    Timber.i("Connecting to '" + BACKEND_URL + "'...");

    state = ConnectionStates.CONNECTING;
    // Starting the heartbeat count again at 0 means an earlier connection's unanswered heartbeats
    // do not count against this one.
    missedHeartbeats = 0;

    socket.connect();

    return true;
  }

  private boolean isConnecting() {
    return state == ConnectionStates.CONNECTING;
  }

  /**
   * Asks the socket itself, so a connect still waiting on the handshake already counts as
   * connected.
   */
  public boolean isConnected() {
    return socket != null && socket.connected();
  }

  /**
   * A non-empty token is sent as an access token. A null or empty token sends a logout flag
   * instead.
   */
  public void authenticate(final String token) {
    JSONObject payload = new JSONObject();

    try {
      payload.put("sessionIdentifier", sessionIdentifier);

      if (token != null && !token.isEmpty()) {
        payload.put("facebookAccessToken", token);
      } else {
        payload.put("facebookLogOut", true);
      }
    } catch (JSONException e) {
      Timber.e(e.getMessage());
      return;
    }

    emit("userAuthenticate", payload);
  }

  /**
   * Sends WebRTC signalling data to the partner named by the target public identifier;
   * chatRtcListener handles the partner's replies.
   */
  public void sendRtcData(String targetPublicIdentifier, JSONObject rtcData) {
    JSONObject payload = new JSONObject();

    try {
      payload.put("sessionIdentifier", sessionIdentifier);
      payload.put("targetPublicIdentifier", targetPublicIdentifier);
      payload.put("rtcData", rtcData);
    } catch (JSONException e) {
      Timber.d(e);
      return;
    }

    emit("chatRTC", payload);
  }

  /**
   * With reconnect true, cleanup goes through errorListener; otherwise it only goes back to the
   * launch screen. Either way it returns true only when there was a connection or attempt to end.
   */
  public boolean disconnect(Boolean reconnect) {
    if ((isConnected() || isConnecting())) {
      // The state is set to DISCONNECTED before errorListener runs. Its retry branch needs
      // CONNECTING, so disconnect(true) stops the chat and shows the launch screen without
      // scheduling a retry.
      state = ConnectionStates.DISCONNECTED;

      socket.disconnect();

      missedHeartbeats = 0;

      Timber.d("Disconnected");

      if (reconnect) {
        // Called with no arguments, so errorListener logs an unknown error.
        errorListener.call();
      } else {
        returnToLaunch();
      }

      return true;
    }

    Timber.i("Tried to disconnect while not being connected or not connecting");

    state = ConnectionStates.DISCONNECTED;

    return false;
  }

  /**
   * Handles every connection error: it closes the socket, stops any chat, returns to the launch
   * screen and clears ready. Only a failure during a connect attempt schedules a retry.
   */
  private Emitter.Listener errorListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      if (args.length > 0 && args[0] instanceof Exception) {
        Timber.v((Exception) args[0], "Connection error occured");
      } else {
        Timber.i("Unknown connection error occured");
      }

      socket.disconnect();

      // Back to beginning

      if (app.chatManager != null) {
        app.chatManager.stopChat(false);
      }

      returnToLaunch();

      // remember whether the session was ready before the error

      boolean wasReady = ready;
      ready = false;

      // enter reconnection state

      if (state == ConnectionStates.CONNECTING) {
        state = ConnectionStates.RECONNECTING;

        mainHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            // The retry runs only if nothing changed the state in the meantime and the socket is
            // still down. An explicit disconnect() sets DISCONNECTED and so cancels it.
            if (state == ConnectionStates.RECONNECTING && !isConnected()) {
              Timber.i("Attempting reconnection...");

              connect();
            }
          }
        }, 5000);

        if (app.launchActivity != null) {
          app.launchActivity.showError(wasReady);
        }
      }
    }
  };

  /**
   * Reports the current chat partner. It does nothing while disconnected.
   */
  public void reportChat(String message) {
    if (!isConnected()) {
      return;
    }

    markActive();

    JSONObject payload = new JSONObject();

    try {
      payload.put("sessionIdentifier", sessionIdentifier);
      // The reason comes from the chat screen when it exists; otherwise 0 is sent.
      payload.put("reasonCode", app.chatActivity != null ? app.chatActivity.reportReason : 0);

      if (message != null) {
        payload.put("screenshot", message);
      }
    } catch (JSONException e) {
      Timber.d(e);
      return;
    }

    emit("chatReport", payload);

    // Marked as sent as soon as the emit call returns, without checking its result.
    app.reportSent = true;
  }

  /**
   * Handles the server's search reply. A queued search needs no action; any other reply is shown
   * as an error on the search screen.
   */
  private Emitter.Listener discoverSearchListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      final JSONObject data = (JSONObject) args[0];

      final int error = data.optInt("error");
      final String errorMessage = AppUtils.optStringOr(data, "errorMessage", null);
      final boolean queued = data.optBoolean("queued", false);

      markActive();

      if (!queued) {
        final Activity activity = app.getCurrentActivity();

        // This reply is only valid while the search screen is in front. Otherwise the session is
        // closed and the app goes back to the launch screen.
        if (activity == null || !(activity instanceof SearchActivity)) {
          Timber.e("Activity wasn't SearchActivity in onDiscoverSearchUpdate. Disconnecting...");

          disconnect(false);
          return;
        }

        SearchActivity searchActivity = (SearchActivity) activity;

        // A ban takes priority over the error text and the code. Fields that are missing keep the
        // "Unknown", "N/A" and never-expires defaults.
        if (data.optJSONObject("ban") != null) {
          String reason = "Unknown";
          String identifier = "N/A";
          long expirationTime = 0;

          try {
            JSONObject banObject = data.getJSONObject("ban");

            reason = banObject.optString("reason", "Unknown");
            expirationTime = banObject.optLong("expirationTime", 0);
            identifier = banObject.optString("identifier", "N/A");
          } catch (JSONException e) {
            Timber.e(String.format("Failed to parse ban: %s", e.getMessage()));
          }

          Resources resources = activity.getResources();

          String expiry;

          // The server sends the remaining ban time in seconds, so it is added to the current time
          // and turned into milliseconds. For example, 3600 shows the date and time one hour from
          // now.
          if (expirationTime > 0) {
            expirationTime += System.currentTimeMillis() / 1000L;
            Date date = new Date(expirationTime * 1000L);
            expiry = DateFormat.getDateTimeInstance().format(date);
          } else {
            expiry = resources.getString(R.string.error_banned_expiry_never);
          }

          searchActivity.showErrorDialog(String.format(searchActivity.getResources().getString(R.string.error_banned), expiry, reason, identifier));
        } else if (errorMessage != null && errorMessage.length() > 0) {
          searchActivity.showErrorDialog(errorMessage);
        } else if (error > 0) {
          boolean report = false;

          // Only code 1 shows the report warning; every other positive code shows the generic
          // search error.
          switch (error) {
            case 1:
              report = true;
              break;
          }

          if (report) {
            final String description = searchActivity.getResources().getString(R.string.search_dialog_report_warn);

            searchActivity.runOnUiThread(new ErrorDialogRunnable(searchActivity, description));
          } else {
            searchActivity.showErrorDialog(searchActivity.getResources().getString(R.string.search_dialog_unknown));
          }
        } else {
          searchActivity.showErrorDialog(searchActivity.getResources().getString(R.string.search_dialog_unknown));
        }
      }
    }
  };

  /**
   * Takes a server-determined position, which needs both latitude and longitude, gives it to the
   * location tracker and counts as activity.
   */
  private Emitter.Listener locationUpdateListener = new Emitter.Listener() {
    @Override
    public void call(final Object... args) {
      final JSONObject data = (JSONObject) args[0];
      final JSONObject geo = data.optJSONObject("geo");
      final Location location;

      if (geo == null || !geo.has("latitude") || !geo.has("longitude")) {
        Timber.e("Received location update without latitude/longitude");
        return;
      }

      location = new Location("server");
      location.setLatitude(geo.optDouble("latitude"));
      location.setLongitude(geo.optDouble("longitude"));

      Timber.v(String.format("Received onLocationUpdate: %s", location.toString()));

      app.locationTracker.updateLocation(location);

      markActive();
    }
  };

  /**
   * Handles the server's handshake reply. It stores session data, signals readiness to the launch
   * screen and starts the inactivity and heartbeat loop.
   */
  private Emitter.Listener handshakeListener = new Emitter.Listener() {
    @Override
    public void call(Object... args) {
      Timber.v("Handshake received");

      final JSONObject body = (JSONObject) args[0];

      // handle error, if exists

      if (body.optInt("error", -1) != -1) {
        final Intent i = new Intent(app, LaunchActivity.class);

        i.putExtra("errorCode", body.optInt("error", 0));
        i.putExtra("errorMessage", AppUtils.optStringOr(body, "errorMessage", null));

        // NEW_TASK is needed because the activity is started from the application context.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        app.startActivity(i);
        return;
      }

      try {
        // A reply without sessionIdentifier ends handling here, leaving ready false and starting
        // no timer.
        sessionIdentifier = body.getString("sessionIdentifier");
        sessionPublicIdentifier = body.optString("sessionPublicIdentifier", "");
      } catch (JSONException e) {
        Timber.e(e.getMessage());
        return;
      }

      // handle profile data (include isAuthenticated)

      profile = body.optJSONObject("profile");

      if (profile == null) {
        profile = new JSONObject();
      }

      isAuthenticated = profile.optBoolean("isAuthenticated", false);

      // load handshake geo data

      JSONObject geo = body.optJSONObject("geo");

      if (geo != null && geo.has("latitude") && geo.has("longitude")) {
        Location location = new Location("server");

        location.setLatitude(geo.optDouble("latitude"));
        location.setLongitude(geo.optDouble("longitude"));

        app.locationTracker.updateLocation(location);
      }

      // get userIdentifier from server and store it when it changed

      final String remoteUserIdentifier = body.optString("userIdentifier");

      userIdentifierChanged = false;

      // A first run loads an empty identifier, so any identifier from the server counts as changed
      // and is saved to preferences.
      if (!remoteUserIdentifier.equals(userIdentifier)) {
        userIdentifier = remoteUserIdentifier;
        userIdentifierChanged = true;

        PreferenceManager.getDefaultSharedPreferences(app.getApplicationContext())
            .edit()
            .putString("userIdentifier", userIdentifier)
            .apply();

        Timber.d("Stored userIdentifier '" + userIdentifier + "'");
      }

      // read ad configuration from server

      final JSONObject ads = body.optJSONObject("ads");

      if (ads != null) {
        final JSONObject searchInterstitial = ads.optJSONObject("searchInterstitial");
        if (searchInterstitial != null) {
          // Each ad setting keeps its current value when the server leaves that key out.
          AdConfig.interstitialEnabled = searchInterstitial.optBoolean("enabled", AdConfig.interstitialEnabled);
          AdConfig.interstitialIntervalMale = searchInterstitial.optInt("male", AdConfig.interstitialIntervalMale);
          AdConfig.interstitialIntervalFemale = searchInterstitial.optInt("female", AdConfig.interstitialIntervalFemale);
          AdConfig.interstitialInterval = searchInterstitial.optInt("unknown", AdConfig.interstitialInterval);
        }

        final JSONObject chatFooterBanner = ads.optJSONObject("chatFooterBanner");
        if (chatFooterBanner != null) {
          AdConfig.adsEnabled = chatFooterBanner.optBoolean("enabled", AdConfig.adsEnabled);
        }
      }

      app.locationTracker.notifyLocationUpdated();

      // inform LaunchActivity that we're ready to go

      if (app.launchActivity == null) {
        disconnect(false);
        return;
      } else {
        ready = true;

        // count successful handshakes

        connectionCount++;

        try {
          JSONObject statistics = body.optJSONObject("statistics");
          // getInt throws when the count is missing. The catch keeps the old value and the rest of
          // setup goes on.
          if (statistics != null)
            onlineSessions = statistics.getInt("onlineSessions");
        } catch (JSONException ex) {
          Timber.w(ex.getMessage());
        }

        JSONObject service = body.optJSONObject("service");

        if (service != null) {
          app.settings.parseJSONDiscover(service.optJSONObject("discover"));
        }

        app.launchActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Checked again on the UI thread because the launch screen may have been destroyed
            // after the post.
            if (app.launchActivity != null) {
              app.launchActivity.onConnectionReady(userIdentifierChanged);
            }
          }
        });

        if (app.matchManager != null) {
          app.matchManager.onConnected();
        }

        if (app.sessionManager != null) {
          app.sessionManager.retryTokenUploadIfNeeded();
        }
      }

      // start inactivity timer
      // this is only started once

      if (inactivityTimerStarted) {
        return;
      }

      inactivityTimerStarted = true;

      mainHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (!isConnected()) {
            return;
          }

          long sessionActiveFor = System.currentTimeMillis() / 1000L;

          // Seconds are compared. For example, with the last activity at 1000 and the current time
          // 1241, the session is idle because 1000 < 1001.
          if (lastActivityTime < (sessionActiveFor - 240)) {
            // disconnect only when nothing is visible and the chat is idle

            final ChatManager.ChatState chatState = (app.chatManager != null) ? app.chatManager.state : ChatManager.ChatState.IDLE;
            // An idle session is only closed when no activity is visible and no chat is running;
            // otherwise it is marked active again.
            final boolean chatIsInactive = (app.currentActivity == null && chatState == ChatManager.ChatState.IDLE);

            if (chatIsInactive) {
              Timber.i("Disconnecting due to inactivity...");

              disconnect(false);
              return;
            } else {
              // keep active

              markActive();
            }
          }

          // Sending the heartbeat off the main thread keeps socket work out of the UI thread.
          AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
              sendHeartbeat();
            }
          });

          // Posting this same runnable again makes the loop repeat.
          mainHandler.postDelayed(this, 4000);
        }
      }, 4000);
    }
  };

  /**
   * Sends one heartbeat and counts it as unanswered until heartbeatListener resets the count. Once
   * the count reaches 4 it stops the chat and disconnects instead.
   */
  private void sendHeartbeat() {
    Timber.v("sendHeartbeat is called");

    // With a 4-second loop, four heartbeats in a row without a reply, about 16 seconds, end the
    // connection.
    if (missedHeartbeats >= 4) {
      app.chatManager.stopChat(false);

      app.connection.disconnect(true);
    } else {
      JSONObject payload = new JSONObject();
      try {
        payload.put("sessionIdentifier", sessionIdentifier);
      } catch (JSONException e) {
        Timber.d(e);
        return;
      }

      emit("heartbeat", payload);

      missedHeartbeats++;
    }
  }

  public void returnToLaunch() {
    // Nothing happens when no activity is in front; this check runs before the launch-screen
    // check.
    if (app.currentActivity == null) {
      return;
    }

    // While the app is in front, the launch screen is restarted unless it is already the visible
    // screen; nothing happens when the app is in the background.
    if (app.launchActivity != null && app.currentActivity == app.launchActivity) {
      return;
    }

    // An activity context can start the launch screen directly, while the application context
    // needs NEW_TASK. CLEAR_TOP removes the screens above an existing launch screen.
    if (app.getCurrentActivity() != null) {
      Context context = app.getCurrentActivity();
      Intent launchIntent = new Intent(context, LaunchActivity.class);

      launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      context.startActivity(launchIntent);
    } else {
      Context context = app.getApplicationContext();
      Intent launchIntent = new Intent(context, LaunchActivity.class);

      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

      context.startActivity(launchIntent);
    }
  }

  /**
   * Called by chat start, search replies, location updates, chat reports and the inactivity check.
   * The inactivity loop compares against this time.
   */
  public void markActive() {
    lastActivityTime = System.currentTimeMillis() / 1000L;
  }
  }
