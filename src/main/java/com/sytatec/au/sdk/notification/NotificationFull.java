/*
 * Builds the system notification for one video. It fetches PushVideoNotificationService from the
 * broker and uses it for the tap and dismiss intents, then sets the title and, when present, the
 * thumbnail. On Android 8 and later a channel is created first, because the builder needs the
 * channel's id.
 */
package com.sytatec.au.sdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;

/**
 * The default notification, loaded by name in PushVideoAppRunner.configure(): the video's title
 * and thumbnail; a tap opens the configured player, a dismissal reports the cancel.
 */
public class NotificationFull implements PVNotification {

	private static final String CHANNEL_ID = "com.sytatec.pvn.videos";

	@Override
	public Notification createNotification(UnifiedVideoDescriptor video, Context context) {
		// The service must already be registered in the broker under this exact name, because both
		// intents below are built from it.
		PushVideoNotificationService pushService = (PushVideoNotificationService) ServiceBroker.getInstance()
				.getService("com.sytatec.au.push.PushVideoNotificationService");

		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Creating a channel with an existing id only updates its name, so repeating this for
			// each notification keeps a single channel.
			notificationManager.createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, "Videos", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}

		// Auto-cancel removes the notification from the shade once the user taps it.
		builder.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(video.getTitle())
				.setContentIntent(pushService.buildTargetIntent(video))
				.setDeleteIntent(pushService.buildCancelPendingIntent(video))
				.setAutoCancel(true);

		// The thumbnail is null until its file has been fetched.
		Bitmap thumbnail = video.getThumbnail();
		if (thumbnail != null) {
			builder.setLargeIcon(thumbnail);
		}
		return builder.build();
	}
}
