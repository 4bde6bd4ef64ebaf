/*
 * Video chat screen built on ChatActivity, adding a congestion indicator, two video containers and
 * working publisher controls. Along its lifecycle it hooks into the chat stream through
 * attachActivity, pauseActivity, resumeActivity and restoreListener. It casts the manager's stream
 * to RtcClient to switch the camera, toggle muting and request a remote snapshot before a report
 * is sent. The attach and remove methods put the local view in the picture-in-picture container
 * and the remote view full screen, doing their view work on the UI thread.
 */
package com.galvilio.strangers.activities.chat;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvilio.strangers.R;
import com.galvilio.strangers.fragments.chat.PublisherControlFragment;
import com.galvilio.strangers.fragments.chat.SubscriberQualityFragment;
import com.galvilio.strangers.rtc.PeerConnectionClient;
import com.galvilio.strangers.rtc.PeerConnectionClient.CycleCameraTask;
import com.galvilio.strangers.rtc.PeerConnectionClient.MutePublisherTask;
import com.galvilio.strangers.rtc.PeerConnectionClient.MuteSubscriberTask;
import com.galvilio.strangers.rtc.RtcClient;

import timber.log.Timber;

/**
 * Chat Video Activity, representing the video chat interface.
 *
 */
public class VideoChatActivity extends ChatActivity implements PublisherControlFragment.PublisherControlListener {

	// The fragment managing the quality indicator
	private SubscriberQualityFragment qualityFragment;

	/**
	 * Starts at Low; onCreate sets it again and copies it to the fragment, so the indicator begins
	 * hidden.
	 */
	private SubscriberQualityFragment.CongestionLevel congestionLevel = SubscriberQualityFragment.CongestionLevel.Low;

	// Containers for the two videos
	private RelativeLayout pipContainer;
	private LinearLayout fullscreenContainer;

	@Override
	public final int getLayoutId() {
		return R.layout.chat_video_layout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Volume keys control the voice call stream
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		qualityFragment = (SubscriberQualityFragment) getSupportFragmentManager().findFragmentById(R.id.chatFragmentSubQuality);

		// Always Low at this point, so the switch takes the Low branch and hides the indicator;
		// Mid and High would set the matching image and show it.
		this.congestionLevel = SubscriberQualityFragment.CongestionLevel.Low;
		qualityFragment.congestionLevel = congestionLevel;
		switch (qualityFragment.congestionLevel) {
			case Low:
				qualityFragment.setIndicatorVisible(false, false);
				break;
			case Mid:
				qualityFragment.congestionIndicator.setImageResource(R.drawable.mid_congestion);
				qualityFragment.setIndicatorVisible(true, true);
				break;
			case High:
				qualityFragment.congestionIndicator.setImageResource(R.drawable.high_congestion);
				qualityFragment.setIndicatorVisible(true, true);
				break;
			default:
				qualityFragment.setIndicatorVisible(false, false);
				break;
		}

		// Adjust action bar look
		if (getDelegate().getSupportActionBar() != null) {
			getDelegate().getSupportActionBar().setDisplayShowTitleEnabled(false);
		}
		
		// The layout must contain a toolbar; its background becomes the gradient drawable.
		View view = findViewById(R.id.toolbar);
		view.setBackgroundResource(R.drawable.toolbar_gradient);

		// The attach methods check these containers for null before using them.
		pipContainer = (RelativeLayout) findViewById(R.id.pipVideoView);
		fullscreenContainer = (LinearLayout) findViewById(R.id.fullscreenVideoView);

		// Let the chat stream know about this activity
		if (chatController != null) {
			// chatController is copied from the chat manager in ChatActivity.onCreate and may be
			// null, so each lifecycle hook here checks it.
			chatController.attachActivity(this);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		
		if (chatController != null) {
			// Runs after ChatActivity's pause work, so the notification service is already started
			// when the stream is told.
			chatController.pauseActivity(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (chatController != null) {
			// Still runs when ChatActivity.onResume has just sent the user home because the chat
			// is not in the CHAT state.
			chatController.resumeActivity(this);
		}
	}

	@Override
	public void onDestroy() {
		if (chatController != null) {
			// The stream is handed back to the chat manager, then the audio mode returns to normal
			// and the volume keys go back to the default stream set in onCreate.
			chatController.restoreListener(app.chatManager);
		}
		((AudioManager)getSystemService(AUDIO_SERVICE)).setMode( AudioManager.MODE_NORMAL );
		setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		super.onDestroy();
	}

	// *********************** PUBLIC CALLBACKS *********************************

	@Override
	public final void cycleCameraAction() {
		Timber.v("onCycleCamera");
		// The cast requires the manager's stream to be an RtcClient; the mute and report methods
		// cast the same way.
		RtcClient client = (RtcClient) app.chatManager.stream;

		if (client.peerConnection == null) {
			Timber.w("Tried to switch camera, but peerConnectionClient is not available.");
			return;
		}

		PeerConnectionClient peerClient = client.peerConnection;
		// The camera switch is queued on the peer connection client's executor instead of running
		// on the calling thread.
		PeerConnectionClient.executor.execute(new CycleCameraTask(peerClient));
	}

	/**
	 * Mute and unmute the publisher (our local video)
	 *
	 * @return New state (=false if muted)
	 */
	@Override
	public final boolean isPublisherMuted() {
		Timber.v("onMutePublisher");
		RtcClient client = (RtcClient) app.chatManager.stream;

		boolean publisherMuted = false;

		if (client.peerConnection == null) {
			// Without a peer connection it counts as muted, so the method returns false.
			publisherMuted = true;
		} else {
			PeerConnectionClient peerClient = client.peerConnection;
			// The flag flips before the task is queued, so the task sees the new value; for
			// example false becomes true and the method returns false, meaning now muted.
			peerClient.publisherMuted = !peerClient.publisherMuted;
			PeerConnectionClient.executor.execute(new MutePublisherTask(peerClient));
			publisherMuted = peerClient.publisherMuted;
		}

		return !publisherMuted;
	}

	/**
	 * Mute and unmute the subscriber (their video)
	 *
	 * @return New state (=false if muted)
	 */
	@Override
	public final boolean isSubscriberMuted() {
		Timber.v("onMuteSubscriber");
		RtcClient client = (RtcClient) app.chatManager.stream;

		boolean subscriberMuted = false;

		if (client.peerConnection == null) {
			// Same rule as for the publisher: no peer connection counts as muted, giving false.
			subscriberMuted = true;
		} else {
			PeerConnectionClient peerClient = client.peerConnection;
			// For example true becomes false, the task is queued, and the method returns true,
			// meaning their video now plays.
			peerClient.subscriberMuted = !peerClient.subscriberMuted;
			PeerConnectionClient.executor.execute(new MuteSubscriberTask(peerClient));
			subscriberMuted = peerClient.subscriberMuted;
		}

		return !subscriberMuted;
	}

	/**
	 * Requests a shot of the remote video and sends the report once it is taken.
	 * Without a remote renderer the report is sent right away.
	 */
	@Override
	public final void report() {
		RtcClient client = (RtcClient) app.chatManager.stream;

		ReportTask explicitReportTask = new ReportTask();
		Timber.v("requestRemoteShot");
		// Without a remote view no shot can be taken and the report runs now on this thread.
		// Otherwise the client gets the task as its snapshot callback, sets the request flag and
		// listens for frames at scale 1.0F.
		if (client.remoteView == null) {
			explicitReportTask.run();
		} else {
			// The callback is stored before the flag and listener are set, so it is already in
			// place when a frame arrives.
			client.snapshotCallback = explicitReportTask;
			client.snapshotRequested = true;
			client.remoteView.addFrameListener(client, 1.0F);
		}
	}
	
	public final class ReportTask implements Runnable {

		/**
		 * Passed to reportChat as it is; nothing in this class assigns it, so a report run
		 * straight from report() sends null.
		 */
		public String reason;

		ReportTask() {}

		@Override
		public void run() {
			// run() is called either from report() or later as the snapshot callback, so the toast
			// is posted to the UI thread instead of shown directly.
			app.connection.reportChat(reason);
			
			// Confirm the report
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(VideoChatActivity.this, R.string.report_success, Toast.LENGTH_LONG).show();
				}
			});				
		}
	}

	/* **************************** CONGESTION WARNINGS *****************************************************************************/
	
	public void showCongestionInfo(View v) {
		
		// Always shows the mid-congestion message, whatever the current level.
		android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this).create();

		alertDialog.setTitle(R.string.chat_congestion_dialog_title);
		alertDialog.setMessage(getResources().getString(R.string.chat_congestion_dialog_message_mid));

		alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.acknowledge),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		alertDialog.show();
	}

	/* ****************************************** WebRTC ***************************************************************************/

	public void attachPublisherView(final View view) {
		Timber.v("attachPublisherView");
		// The null checks run on the calling thread; only the view change is posted.
		if (pipContainer != null && view != null){

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Perform this operation only if the view was not already attached
					if (pipContainer.indexOfChild(view) == -1){
						RelativeLayout.LayoutParams fillView = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
						pipContainer.addView(view, fillView);
					}
				}
			});

		} else {
			Timber.e("Unable to attach publisher view");
		}
	}

	public void removePublisherView(final View view){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Removes the view only while it is still a child; a null view or one already
				// removed does nothing.
				if (view != null && pipContainer.indexOfChild(view) >= 0){
					pipContainer.removeView(view);
				}
			}
		});
	}

	public void attachSubscriberView(final View view) {
		Timber.v("attachSubscriberView");
		if (fullscreenContainer != null && view != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					RelativeLayout.LayoutParams fillView = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

					// Any earlier remote view is removed first, so the full-screen container holds
					// only the new one.
					fullscreenContainer.removeAllViews();
					fullscreenContainer.addView(view, fillView);
				}
			});
		} else {
			Timber.e("subscriber was null on attachSubscriberView");
		}
	}

	public void removeSubscriberView(final View view){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// As with the publisher, a null view or one not in the container does nothing.
				if (view != null && fullscreenContainer.indexOfChild(view) >= 0){
					fullscreenContainer.removeView(view);
				}
			}
		});
	}

}
