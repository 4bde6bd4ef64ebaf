package com.galvilio.strangers.chat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import com.galvilio.strangers.App;
import com.galvilio.strangers.R;
import com.galvilio.strangers.activities.chat.ChatActivity;
import com.galvilio.strangers.services.ClearNotificationService;

/**
 * The ongoing notification (id 1) that tells a chat still runs while its screen is in the
 * background. ChatActivity binds and starts ClearNotificationService with it on pause; the
 * notification is posted once the service is bound, and tapping it returns to the chat. The
 * activity stops, unbinds and cancels it on resume or destroy; the service cancels it when the
 * app's task is removed.
 */
public final class ChatNotification {

	private static final String CHANNEL_ID = "chat";

	public boolean bound;

	public final Context context;

	public final Intent serviceIntent;

	public final NotificationManager notificationManager;

	public final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			notificationManager.notify(1, build());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	};

	public ChatNotification(ChatActivity activity) {
		context = activity;
		serviceIntent = new Intent(activity, ClearNotificationService.class);
		notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification build() {
		ChatProperties chat = ((App) context.getApplicationContext()).chatManager.chatSettings;
		int text = chat != null && chat.chatType == 1 ? R.string.chat_video : R.string.chat_text;

		// Brings the running chat screen back (the chat activities are singleTop).
		Intent intent = new Intent(context, context.getClass());
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		return builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(text))
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();
	}
}
