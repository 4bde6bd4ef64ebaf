/*
 * Chat screen for one match, looked up in the app's matchManager by the "matchId" intent extra,
 * and finished at once when the id is missing or unknown. It shows the partner's first name as
 * title, hosts the messages fragment and an ad banner whose visibility follows the keyboard
 * callback, and stays registered as the match's listener until destroyed. Text from the input
 * fragment is emitted on the shared Connection as a "matchMessage" event. The options menu opens
 * the partner's profile, shows a video chat notice, or, after confirmation, emits "matchRemove"
 * and removes the match locally.
 */
package com.galvilio.strangers.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import com.google.android.gms.ads.AdView;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.fragments.ChatMessageInputFragment;
import com.galvilio.strangers.fragments.MatchMessagesFragment;
import com.galvilio.strangers.logic.Connection;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.model.Match;
import com.galvilio.strangers.model.Message;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class MatchActivity extends BaseActivity implements ChatMessageInputFragment.ChatMessageSender {

    /**
     * Set in onCreate from the intent's matchId; it stays null on the early-finish paths, which
     * onDestroy checks for.
     */
    public Match match;
    /**
     * Looked up by id from the layout in onCreate; it is left unset when onCreate finishes early.
     */
    public MatchMessagesFragment messagesFragment;
    
    @Override
    protected final int getLayoutId() {
        return R.layout.match_layout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Android calls this, instead of recreating the activity, for changes the activity handles
        // itself, so the ad is refreshed here.
        reloadAdView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get matchId via intent
        long matchId = getIntent().getLongExtra("matchId", 0);
        // 0 is both the default for a missing extra and an invalid id. The activity is finished
        // first, then super.onCreate still runs, as Android requires; the messages fragment sees
        // the activity finishing and stays empty.
        if (matchId == 0) {
            // matchId should never be 0, otherwise something went wrong
            Timber.e("Received no matchId via intent");
            // nearly nothing will work ...
            finish();
            super.onCreate(savedInstanceState);
            return;
        }
        
        // check for valid match, referenced by matchId
        match = ((App) getApplication()).matchManager.findMatch(matchId);
        // An id that matchManager does not know is handled like a missing one: finish, then the
        // required super.onCreate, then return.
        if (match == null) {
            Timber.e("Received invalid match via intent");
            finish();
            super.onCreate(savedInstanceState);
            return;
        }

        // Only reached with a valid match, so the code below uses match without null checks.
        super.onCreate(savedInstanceState);

        // set title of SupportActionBar to firstName of user
        if (getDelegate().getSupportActionBar() != null) { // check for null to avoid NPE
            // Falls back to the anonymous string when the partner's first name is null or empty.
            String firstName = match.getPartner().profile.firstName;
            if (firstName == null || firstName.isEmpty()) firstName = getString(R.string.anonymous);
            getDelegate().getSupportActionBar().setTitle(firstName);
        }

        messagesFragment = (MatchMessagesFragment) getSupportFragmentManager().findFragmentById(R.id.messagesFragment);

        // show/hide ad, according to visibility of keyboard
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(app.adRequest);
        // The listener looks the ad view up again on every call and checks it for null. A true
        // argument sets it to GONE, so it frees its layout space; false makes it visible again.
        KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean hidden) {
                View adView = findViewById(R.id.adView);
                if (adView != null) {
                    adView.setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            }
        });

        // notify us on changes in this match
        match.listener = this;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // match is null when onCreate finished early; otherwise the listener is cleared so the
        // match no longer holds this destroyed activity.
        if (match != null) match.listener = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.match_actions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            
            case R.id.action_view_profile:
                // Copies the partner's profile fields into extras for ViewProfileActivity;
                // distance is narrowed to int by the cast.
                Intent intent = new Intent(this, ViewProfileActivity.class);
                UserProfile profile = match.getPartner().profile;
                intent.putExtra("matchId", match.id);
                intent.putExtra("firstName", profile.firstName);
                intent.putExtra("avatar", profile.avatar);
                intent.putExtra("age", profile.age);
                intent.putExtra("gender", profile.gender);
                intent.putExtra("distance", (int) profile.distance);
                intent.putExtra("countryCode", profile.countryCode);
                intent.putExtra("city", profile.city);
                startActivity(intent);
                return true;
            
            case R.id.action_video_chat:
                
                // TODO implement videochat

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // Information dialog only: its single neutral button just dismisses it.
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.setTitle(R.string.match_video_unavailable_title);
                alertDialog.setMessage(getResources().getString(R.string.match_video_unavailable));

                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                        getResources().getString(R.string.acknowledge),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                
                return true;
            
            case R.id.action_delete:

                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialog = alertDialogBuilder.create();
                
                alertDialog.setTitle(R.string.match_delete_title);
                alertDialog.setMessage(getResources().getString(R.string.match_delete));

                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                        getResources().getString(R.string.delete),
                        new DialogInterface.OnClickListener() {
                    // Finishes the activity before the match is removed. If the payload cannot be
                    // built, the match is still removed locally but no "matchRemove" is emitted;
                    // otherwise the emit comes first and the local removal follows.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        
                        finish();

                        Connection connection = app.connection;
                        Match match = MatchActivity.this.match;

                        JSONObject data = new JSONObject();
                        try {
                            data.put("matchId", match.id);
                        } catch (JSONException e) {
                            Timber.d(e);
                            app.matchManager.removeMatch(match);
                            return;
                        }

                        connection.emit("matchRemove", data);

                        app.matchManager.removeMatch(match);
                    }
                });
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                        getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
                
                return true;
            
            case android.R.id.home:
                // do not call onBackPressed here, let the default handling navigate up
                return super.onOptionsItemSelected(item);
            
            default:
                return super.onOptionsItemSelected(item);
        }
        
    }

    @Override
    public final void send(String chatText) {
        // The Message gets the current date, the id after match.lastMessageId (41 gives 42) and
        // match.participantId as sender, but only matchId and the text go into the emitted
        // payload.
        Message message = new Message();
        message.setDate(new Date());
        message.id = match.lastMessageId + 1;
        message.text = chatText;
        message.senderId = match.participantId;

        Connection connection = app.connection;
        Match match = this.match;

        JSONObject data = new JSONObject();
        try {
            data.put("matchId", match.id);
            data.put("text", message.text);
        } catch (JSONException e) {
            Timber.d(e);
            return;
        }
        connection.emit("matchMessage", data);
    }
}
