/*
 * Moves one chat session through IDLE, SEARCH, CONNECT and CHAT, then back to IDLE, and switches
 * between the search, chat and home screens on the way. sendSearch goes from IDLE to SEARCH.
 * startChatConnect goes from SEARCH to CONNECT and then either starts the stream for video or
 * schedules startChat for text. startChat opens the chat screen. stopChat leaves any of the three
 * active states, tells the server, releases the stream, and then searches again or goes home. Each
 * step checks the state first and only logs when called out of order. Delayed tasks are cancelled
 * whenever the state moves on.
 */
package com.galvilio.strangers.logic;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.SearchActivity;
import com.galvilio.strangers.activities.ConnectingStatusRunnable;
import com.galvilio.strangers.activities.chat.TextChatActivity;
import com.galvilio.strangers.activities.chat.VideoChatActivity;
import com.galvilio.strangers.chat.ChatController;
import com.galvilio.strangers.chat.ChatProperties;
import com.galvilio.strangers.rtc.RtcClient;

import util.log.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChatManager {

    /**
     * The activity fields read from app (search, home, chat, launch) may be null once those
     * screens are gone, so each step checks them.
     */
    App app;
    /**
     * Public for reading; only setState changes it, and setState also logs the change.
     */
    public ChatState state;

    /**
     * Set by setStreamEngine; null after a stop or when no engine is chosen.
     */
    public ChatController stream;

    /**
     * Must be set before startChatConnect, whose chatType picks video (1) or text (2).
     */
    public ChatProperties chatSettings;

    /**
     * True from startChatConnect until stopChat, so stopIfActive acts only on sessions that really
     * started connecting.
     */
    private boolean connectStarted;

    /**
     * Main-looper handler, so both delayed tasks run on the UI thread and cancelPendingCallbacks
     * can remove them.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted 4000 ms after a text chat starts connecting; does nothing if the search screen has
     * gone.
     */
    private Runnable startChatTask = new Runnable() {

        @Override
        public void run() {

            if (app.searchActivity != null)
                startChat();

        }
    };
    /**
     * Posted 30000 ms after a video stream is started; unless startChat or a stop cancels it
     * first, it shows a toast and stops.
     */
    private Runnable streamTimeoutTask = new Runnable() {

        @Override
        public void run() {

            if (app.searchActivity != null) {

                // Tell the user and look for next chat

                app.searchActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Tell user we're looking for next chat
                        Toast.makeText(app.searchActivity,
                                R.string.alert_stream_timeout, Toast.LENGTH_SHORT).show();

                        // Passing true makes stopChat go straight into a new search when a launch
                        // activity exists.
                        stopChat(true);

                    }
                });
            }

        }
    };


    /*******************************************************************************
     * Enums and setup
     ******************************************************************************/

    public enum ChatState {
        IDLE,
        SEARCH,
        CONNECT,
        CHAT,
        STOP
    }

    public enum StreamEngines {
        NONE,
        GINGERBOX,
    }

    public ChatManager(App app) {

        AppLog.debug("Initializing");

        this.app = app;
        // Starting in IDLE makes sendSearch the only step that can run first.
        setState(ChatState.IDLE);

    }

    /**
     * GINGERBOX builds the client later on the main looper, so onInitialized runs only after
     * stream is set, which is after this call returns. Any other choice, NONE included, clears
     * stream and calls back at once.
     */
    public final void setStreamEngine(final StreamEngines chosen,
                                      final Runnable onInitialized) {

        switch (chosen) {
            case GINGERBOX:

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        stream = new RtcClient(app);
                        if (onInitialized != null)
                            onInitialized.run();

                    }
                });
                break;

            default:
                stream = null;
                if (onInitialized != null)
                    onInitialized.run();
                break;
        }
    }

    private void setState(ChatState newState) {
        state = newState;
        AppLog.info("State set: " + newState.name());
    }

    /*******************************************************************************
     * Search
     ******************************************************************************/

    public final void sendSearch() {
        // Checks run in order: already searching or no home screen, then not IDLE, then no server
        // link or no current activity. The last two call stopChat, which does nothing from IDLE.
        AppLog.debug("sendSearch called. Current state: " + state.name());

        // Sanity check
        if (state == ChatState.SEARCH || app.homeActivity == null)
            AppLog.warn("Already in search or homeActivity is not available");
        else if (state != ChatState.IDLE)
            AppLog.warn("Tried to sendSearch but we weren't searching. State: " + state.name());
        else if (!app.connection.isConnected()) {
            AppLog.warn("Not connected during startSearch");
            stopChat(false);
        } else if (app.getCurrentActivity() == null) {
            AppLog.error("No last activity available during startSearch");
            stopChat(false);
        } else {

            // Set the state
            setState(ChatState.SEARCH);

            // A search screen that is already open is flagged before the new intent brings it
            // forward.
            if (app.searchActivity != null)
                app.searchActivity.skipPauseCleanup = true;

            // GO TO SEARCH
            Intent intent = new Intent(app.getCurrentActivity(), SearchActivity.class);
            // CLEAR_TOP closes any screens above an existing SearchActivity and reuses it rather
            // than stacking a copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            app.getCurrentActivity().startActivity(intent);
        }

    }

    /*******************************************************************************
     * Connect
     ******************************************************************************/

    public final void startChatConnect() {
        AppLog.debug("startChatConnect called. Current state: " + state.name());

        if (state != ChatState.SEARCH) {
            // Sanity check
            AppLog.warn("Tried to startChatConnect but we weren't searching. State: " + state.name());
        } else if (!app.connection.isConnected())
            stopChat(false);
        else {

            // Set the state
            setState(ChatState.CONNECT);

            // Mark that a connection was started
            connectStarted = true;

            // Cancel any pending timed callbacks
            cancelPendingCallbacks();

            if (app.searchActivity != null) {
                SearchActivity searchActivity = app.searchActivity;
                // Updates the search screen's status on its UI thread.
                searchActivity.runOnUiThread(new ConnectingStatusRunnable(searchActivity));
            }

            // Start the stream here for video chats
            if (chatSettings.chatType == 1) {

                // Give up on the stream if it doesn't start in time
                handler.postDelayed(streamTimeoutTask, 30000);

                // Needs stream set beforehand by setStreamEngine(GINGERBOX). The timeout is posted
                // before start, so a stream that never comes up still ends the session.
                stream.start();

            } else
                handler.postDelayed(startChatTask, 4000);

        }
    }

    /**
     * Moves CONNECT to CHAT and cancels both delayed tasks, so the stream timeout cannot fire
     * afterwards. It then opens the screen for chatType on the UI thread.
     */
    public final void startChat() {
        AppLog.debug("startChat called. Current state: " + state.name());

        if (state != ChatState.CONNECT) {
            // Sanity check
            AppLog.warn("Tried to startChat but we weren't connecting. State: " + state.name());
        } else if (!app.connection.isConnected())
            stopChat(false);
        else {

            // Set the state
            setState(ChatState.CHAT);

            // Remove timed callbacks
            cancelPendingCallbacks();

            // GO TO CHAT
            if (app.searchActivity == null) {
                // Without a search screen there is no context to start from, so the session stops;
                // stopChat accepts CHAT and resets to IDLE.
                stopChat(false); // No context
            } else {
                app.searchActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Class cls;
                        switch (chatSettings.chatType) {
                            case 1: // Video chat
                                cls = VideoChatActivity.class;
                                break;

                            case 2: // Text chat
                                cls = TextChatActivity.class;
                                break;

                            default:
                                AppLog.error("Tried to get class from unknown chat type");
                                // State is CHAT here and connectStarted is true, so this stops and
                                // returns home.
                                stopIfActive(false);
                                return;
                        }

                        Intent intent = new Intent(app.searchActivity, cls);
                        app.searchActivity.startActivity(intent);

                    }
                });

            }
        }
    }

    /*******************************************************************************
     * Stop
     ******************************************************************************/

    public final void stopIfActive(boolean startAnotherSearch) {

        // SEARCH and IDLE are left alone, as are CONNECT and CHAT when connectStarted is false.
        if (state == ChatState.CONNECT || state == ChatState.CHAT) {
            if (connectStarted)
                stopChat(startAnotherSearch);
        }
    }

    public final void stopChat(boolean startAnotherSearch) {
        AppLog.debug("Stop called (" + startAnotherSearch + "). Current state: " + state.name());

        // IDLE and STOP return at once, so a second stop in a row does nothing.
        if (state != ChatState.SEARCH && state != ChatState.CONNECT && state != ChatState.CHAT)
            return;

        // Let the manager know we're stopping
        connectStarted = false;

        // Set the state
        setState(ChatState.IDLE);

        // Tell the chat we are done
        Connection connection = app.connection;
        AppLog.debug("stopChat called");
        // The server is told only while connected; the payload carries the session id under
        // "sessionIdentifier".
        if (connection.isConnected()) {
            JSONObject fields = new JSONObject();
            try {
                fields.put("sessionIdentifier", connection.sessionIdentifier);
            } catch (JSONException e) {
                AppLog.error(e.getMessage());
            }

            connection.emit("stop", fields);
        }

        // Removes both delayed tasks so neither fires after the reset to IDLE.
        cancelPendingCallbacks();

        // Close the current video/audio chat
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                // The release runs later on the main thread, and stream is then cleared through
                // setStreamEngine(NONE).
                if (stream != null) {
                    stream.release(app.chatActivity); // Release the feed
                    setStreamEngine(StreamEngines.NONE, null);
                }

            }
        });

        // Go to main menu or search
        if (!startAnotherSearch || app.launchActivity == null)
            startAnotherSearch = false;

        // startAnotherSearch is already false when launchActivity is null. sendSearch can run here
        // because state is IDLE by now.
        if (startAnotherSearch) {
            sendSearch();
        } else {
            if (app.launchActivity != null) {
                Intent intent = new Intent(app.launchActivity, HomeActivity.class);
                // CLEAR_TOP returns to an existing home screen instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                app.launchActivity.startActivity(intent);
            }
        }
    }

    /**
     * Removing a task that is not queued is a no-op for Handler, so this is safe to call at every
     * state change.
     */
    private void cancelPendingCallbacks() {

        handler.removeCallbacks(startChatTask);
        handler.removeCallbacks(streamTimeoutTask);
    }


}
