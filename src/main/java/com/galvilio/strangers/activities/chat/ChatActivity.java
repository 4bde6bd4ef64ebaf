/*
 * Shared base for the text and video chat screens. On creation it registers itself with the app,
 * takes the chat manager's stream, empties the message list and either loads the banner ad or
 * removes it. During a chat it sends typed messages and likes over the app connection, opens the
 * report dialog whose option listener sets reportReason before calling report(), and opens the
 * partner's profile. Pausing without finishing binds and starts the notification service, and
 * resuming or destroying stops it again; resuming outside the CHAT state sends the user back home.
 * Subclasses supply the layout, report() and the publisher control callbacks.
 */
package com.galvilio.strangers.activities.chat;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.galvilio.strangers.AdConfig;
import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.adapters.ChatMessageAdapter;
import com.galvilio.strangers.activities.BaseActivity;
import com.galvilio.strangers.activities.HomeActivity;
import com.galvilio.strangers.activities.ViewProfileActivity;
import com.galvilio.strangers.chat.ChatController;
import com.galvilio.strangers.chat.ChatNotification;
import com.galvilio.strangers.chat.ChatProperties;
import com.galvilio.strangers.fragments.ChatMessageInputFragment;
import com.galvilio.strangers.fragments.ChatMessagesFragment;
import com.galvilio.strangers.fragments.chat.PublisherControlFragment;
import com.galvilio.strangers.logic.ChatManager;
import com.galvilio.strangers.logic.Connection;
import com.galvilio.strangers.model.UserProfile;
import com.galvilio.strangers.services.ClearNotificationService;
import com.galvilio.strangers.util.AppUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The central class for all Chat interaction Activities.
 *
 */
public abstract class ChatActivity extends BaseActivity implements ChatMessageInputFragment.ChatMessageSender, PublisherControlFragment.PublisherControlListener {

	/**
	 * Fragment listing the chat messages; onCreate empties its adapter and send() appends our own
	 * messages to it.
	 */
	public ChatMessagesFragment messagesFragment;

	/**
	 * Stream taken from the chat manager in onCreate; the video subclass attaches, pauses and
	 * resumes itself on it and checks it for null first.
	 */
	public ChatController chatController;

	/**
	 * Created on the first pause that does not finish the activity and reused after that; it stays
	 * null until then, which cancelNotification checks.
	 */
	ChatNotification chatNotification;

	/**
	 * Set by ReportOptionListener just before report() is called: the pressed button's index in
	 * its parent plus one, so the first option gives 1.
	 */
	public int reportReason;

	/**
	 * Called synchronously when the activity first creates.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// BaseActivity.onCreate sets app, inflates the layout and sets up the toolbar, so every
		// lookup below depends on it running first.
		super.onCreate(savedInstanceState);
		
	    Timber.i("ChatActivity: CREATE");
	    
	    // Registers this activity with the app as the chat activity; onDestroy makes the same call
	    // with false.
	    app.updateActivity(App.ActivityIdentifier.chatActivity, this, true);
	    chatController = app.chatManager.stream;
	    
		// Init the PublisherControlFragment on the UI thread
		PublisherControlFragment controls = (PublisherControlFragment)getSupportFragmentManager().findFragmentById(R.id.chatFragmentPubControl);
		// The fragment's activity is this one and onCreate already runs on the UI thread, so
		// runOnUiThread runs the init task at once.
		controls.getActivity().runOnUiThread(new PublisherControlFragment.InitControlsTask(controls));

		messagesFragment = (ChatMessagesFragment)getSupportFragmentManager().findFragmentById(R.id.chatFragmentMessages);

		// Clear messages from previous chat
		ChatMessageAdapter adapter = messagesFragment.adapter;
		// Both lists are cleared together so the adapter's messages and remote positions stay in
		// step; notifyDataSetChanged then redraws the list empty.
		adapter.messages.clear();
		adapter.remotePositions.clear();
		adapter.notifyDataSetChanged();

		// Hide the AdView while the keyboard is visible and show it again when it disappears
		KeyboardVisibilityEvent.setEventListener(this, new KeyboardVisibilityEventListener() {
			@Override
			public void onVisibilityChanged(boolean keyboardVisible) {
				// Looked up on each event because the view may have been taken out when ads are
				// off, or replaced by reloadAdView; null means there is none.
				View adView = findViewById(R.id.adView);
				if (adView != null) {
					adView.setVisibility(keyboardVisible ? View.GONE : View.VISIBLE);
				}
			}
		});

		// The layout must contain an adView here; it either gets an ad or is removed from its
		// parent so it takes no space.
		AdView adView = findViewById(R.id.adView);

		if (AdConfig.adsEnabled) {
			// Request an Ad
			adView.loadAd(app.adRequest);
		} else {
			// Remove the view
			((ViewGroup)adView.getParent()).removeView(adView);
		}

	}

	@Override
	public void onPause() {
		// The screen may sleep again once the chat is no longer in front; onResume sets the flag
		// again.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();

		// Only a chat moving to the background gets the notification, not one that is finishing.
		// The bound flag keeps a second pause from binding and starting the service twice.
		if (!isFinishing()){
			// Start notification service
			if (chatNotification == null) {
				chatNotification = new ChatNotification(this);
			}
			ChatNotification notification = chatNotification;
			if (!notification.bound) {
				notification.bound = true;
				// BIND_AUTO_CREATE creates the service if needed, and startService also keeps it
				// running as a started service; cancelNotification undoes both in reverse order.
				notification.context.bindService(new Intent(notification.context, ClearNotificationService.class),
						notification.serviceConnection, Context.BIND_AUTO_CREATE);
				notification.context.startService(notification.serviceIntent);
				Timber.v("createNotification");
			}
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
	    // The notification service is stopped and unbound before the activity unregisters itself,
	    // so no binding outlives this context.
	    cancelNotification();
	    app.updateActivity(App.ActivityIdentifier.chatActivity, this, false);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the chat manager is no longer in the CHAT state, the user is sent home and the
		// return skips the keep-screen-on flag and the notification cancel.
		if (app.chatManager.state != ChatManager.ChatState.CHAT){
			Timber.v("Returning from ChatActivity to HomeActivity. Not in chat state.");
			Intent intent = new Intent(this, HomeActivity.class);
			// Back click won't return to this activity
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}

		// Keeps the screen on while the chat is in front; onPause clears it.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Back in front, the background notification is removed and its service stopped.
		cancelNotification();
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// reloadAdView swaps in a fresh smart banner with the same ad unit id and loads a new ad
		// after each configuration change.
		reloadAdView();
	}

	@Override
	public void onNewIntent(Intent intent) {
	    super.onNewIntent(intent);
	}

	/**
	 * Reports the chat partner. Implemented individually by the text chat activity and the
	 * video chat activity. In video chat scenarios, this requests the remote screenshot first.
	 */
	public void report(){

	}
	
	/**
	 * Does nothing before the first background pause. Otherwise it stops and unbinds the service
	 * only while bound and then cancels the notification, so a repeated call only cancels again.
	 */
	private void cancelNotification() {
		if (chatNotification != null) {
			ChatNotification notification = chatNotification;
			Timber.v("cancelNotification");
			if (notification.bound) {
				notification.context.stopService(notification.serviceIntent);
				notification.context.unbindService(notification.serviceConnection);
				notification.bound = false;
			}
			notification.notificationManager.cancel(1);
		}
	}

	// Stops the chat
	@Override
	public final void nextChat() {
		// Ends the current chat through the chat manager, passing true, whereas the back dialog
		// passes false to stopIfActive.
		app.chatManager.stopChat(true);
	}

	/**
	 * Shows a confirmation dialog and then stops the chat and returns to the view behind
	 */
	@Override
	public void onBackPressed() {
		// A back press only asks; the chat goes on unless the user confirms.
		new AlertDialog.Builder(this)
				.setMessage(R.string.exitConfirmation)
				.setCancelable(true)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					// End the chat and force close this activity
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// The chat is stopped first, then the framework's back handling finishes
						// the activity; calling super directly skips this dialog override.
						app.chatManager.stopIfActive(false);
						ChatActivity.super.onBackPressed();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}

	// ************************ TOOLBAR-EXCLUSIVE EVENT HANDLERS ******************************
	
	@Override
	public final void toggleInputContainer() {
		// The layout must contain chatInputContainer and messageEdit.
		View container = findViewById(R.id.chatInputContainer);
		
		// Hide the software keyboard if we hide the input container
		if (container.getVisibility() == View.VISIBLE){
			// Focus is cleared and the keyboard hidden only when the container is about to be
			// hidden; showing it again leaves the keyboard as it is.
			findViewById(R.id.messageEdit).clearFocus();
			hideKeyboard();
		}

		// Toggle the input container
		container.setVisibility(container.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	// **************************** THUMPS UP BUTTON *****************************************************************************

	@Override
	public final void sendLike() {
		// The toast appears even without a connection; the like is emitted only when a connection
		// exists.
		AppUtils.showToast(this, R.string.chat_like, Toast.LENGTH_SHORT);
		Connection connection = ((App) getApplication()).connection;
		if (connection == null) return;
		// Refreshes the activity timer in seconds, the same unit BaseActivity uses.
		connection.lastActivityTime = System.currentTimeMillis() / 1000L;
		JSONObject object = new JSONObject();
		try {
			// Payload holds only the session identifier and is emitted as the chatLike event.
			object.put("sessionIdentifier", connection.sessionIdentifier);
			connection.emit("chatLike", object);
		} catch (JSONException ex) {
			Timber.d(ex);
		}
	}

	// ****************************** SENDING MESSAGES ********************************

	@Override
	public final void send(final String message) {
		
		// send the message to the server
		Connection connection = app.connection;
		// Without a live connection nothing is sent, but the message below is still shown locally.
		if (connection != null && connection.isConnected()){
			connection.lastActivityTime = System.currentTimeMillis() / 1000L;
			JSONObject object = new JSONObject();
			try {
				object.put("sessionIdentifier", connection.sessionIdentifier);
				// Payload holds the session identifier and the text, and is emitted as the
				// chatMessage event.
				object.put("message", message);
				connection.emit("chatMessage", object);
			} catch (JSONException ex) {
				Timber.d(ex);
			}
		}

		// Posted to the UI thread because the fragment's views may only be changed there,
		// whichever thread called send().
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messagesFragment.addMessage(message, true);
			}
		});
	}

	// ALL CHAT ACTIVITIES SHALL IMPLEMENT THE FOLLOWING OPTION MENU:

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the common menu items
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chat_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled here; any other item goes to the superclass.
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Chat specific behavior to return to home screen
			onBackPressed();
			break;
		case R.id.action_report:
			// Report. Show a Dialog with an explicit option for the report reason.

			Timber.v("reportSubscriber");

			// A new dialog is built on each press of the report item, and its buttons are wired
			// below.
			final Dialog reportDialog = new Dialog(this);
			reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			reportDialog.setContentView(R.layout.chat_report_dialog);

			reportDialog.setTitle(R.string.report_dialog_title);
			reportDialog.setCancelable(true);
			reportDialog.setCanceledOnTouchOutside(true);

			reportDialog.findViewById(R.id.buttonCancel).setOnClickListener(new DismissClickListener(this, reportDialog));

			// One listener serves all five options and reads the reason from the button's position
			// in its parent, so reordering the buttons in chat_report_dialog changes the codes
			// sent.
			ReportOptionListener reportOptionListener = new ReportOptionListener(this, reportDialog);

			reportDialog.findViewById(R.id.buttonInappropriateMessages).setOnClickListener(reportOptionListener);
			reportDialog.findViewById(R.id.buttonInappropriateVideo).setOnClickListener(reportOptionListener);
			reportDialog.findViewById(R.id.buttonBadLanguage).setOnClickListener(reportOptionListener);
			reportDialog.findViewById(R.id.buttonSpam).setOnClickListener(reportOptionListener);
			reportDialog.findViewById(R.id.buttonOther).setOnClickListener(reportOptionListener);

			reportDialog.show();

			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}	

	@Override
	public final void viewProfile() {
		// Partner data comes from the current chat settings; when they are null the error is
		// logged and no profile opens.
		ChatProperties props = app.chatManager.chatSettings;
		if (props == null){
			Timber.e("Expected chat properties here");
		} else {
			ChatProperties.ChatPartner partner = props.partner;
			UserProfile profile = partner.profile;
			Intent i = new Intent(this, ViewProfileActivity.class);
			// distance comes from the chat properties, level from the partner, and every other
			// extra from the partner's profile.
			i.putExtra("firstName", profile.firstName);
			i.putExtra("avatar", profile.avatar);
			i.putExtra("age", profile.age);
			i.putExtra("gender", profile.gender);
			i.putExtra("distance", props.distance);
			i.putExtra("countryCode", profile.countryCode);
			i.putExtra("city", profile.city);
			i.putExtra("level", partner.level);
			startActivity(i);
		}
	}

	// *********************** PUBLIC CALLBACKS FOR PUBLISHER CONTROLS UI ********************
	// Text chat activity will return "false"

	@Override public boolean isPublisherMuted() { return false; }

	@Override public boolean isSubscriberMuted() { return false; }

	/**
	 * Neither camera switching nor muting applies outside video chat; VideoChatActivity overrides
	 * all three.
	 */
	@Override public void cycleCameraAction() { }

}
