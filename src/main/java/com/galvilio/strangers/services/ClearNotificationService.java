package com.galvilio.strangers.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Bound and started by a chat screen going to the background (see ChatNotification). It removes
 * the chat notification (id 1) when the app's task is removed or the service ends, so that no
 * notification is left for a chat that no longer runs.
 */
public class ClearNotificationService extends Service {

	private final IBinder binder = new Binder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		clearNotification();
		stopSelf();
	}

	@Override
	public void onDestroy() {
		clearNotification();
		super.onDestroy();
	}

	private void clearNotification() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
	}
}
