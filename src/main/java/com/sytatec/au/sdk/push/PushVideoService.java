/*
 * Android service that turns broadcast actions into calls on SDK services looked up through the
 * ServiceBroker. onCreate reconfigures the SDK first, and onStartCommand then sends each action to
 * a process method. Notification checks and boot completion reschedule notifications and
 * downloads, while a download trigger starts the next download. A feed check requests the feed and
 * the policy, and a cleared notification records an analytics event and informs the notification
 * service. Every non-null intent has its wake lock released afterwards.
 */
package com.sytatec.au.sdk.push;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.PushVideoAppRunner;
import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.NotificationBroadcastReceiver;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;

public class PushVideoService
	extends Service {
	private static final String TAG = PushVideoService.class.getSimpleName();

	/**
	 * Returned from onBind. LocalBinder adds nothing to Binder, so bound clients get no service
	 * methods through it.
	 */
	private final IBinder mBinder = new LocalBinder();

	private static class LocalBinder
		extends Binder {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		PushVideoAppRunner appRunner = new PushVideoAppRunner( getApplicationContext() );
		// onCreate runs before the first onStartCommand, so this reconfiguration happens before
		// any action is processed below.
		appRunner.reconfigure();
	}

	@Override
	public int onStartCommand( Intent intent,
							   int flags,
							   int startId ) {
		
		// With START_STICKY the system may restart the service with a null intent; such a restart
		// only keeps the service running.
		if ( intent != null ) {
			String action = intent.getAction();
			ServiceBroker serviceBroker = ServiceBroker.getInstance();
			if ( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.i( TAG, "Processing broadcast action: " + action );
			}
			if ( PushVideoNotificationService.ACTION_NOTIFICATION_CHECK.equals( action ) ) {
				processNotificationCheck( serviceBroker );
			} else if ( Intent.ACTION_BOOT_COMPLETED.equals( action ) ) {
				processBootCompleted( serviceBroker );
			} else if ( PushVideoDownloadService.ACTION_TRIGGER_DOWNLOAD.equals( action ) ) {
				processDownloadTriggered( serviceBroker );
			} else if ( NotificationBroadcastReceiver.ACTION_NOTIFICATION_CLEARED.equals( action ) ) {

				// 3) User cleared notification
				processNotificationCleared( intent, action, serviceBroker );
			} else if ( PushVideoFeedService.ACTION_FEED_CHECK.equals( action ) ) {
				processFeedCheck( serviceBroker );
			} else {
				if ( LogIncoming.SHOW_DEBUG ) {
					LogIncoming.w( TAG, "Ignoring unrecognized broadcast action: " + action );
				}
			}
			// Releases the wake lock, if any, held for this intent. It runs for recognized and
			// ignored actions alike, after the handling above has returned.
			WakefulBroadcastReceiver.completeWakefulIntent( intent );
		}
		// Asks the system to recreate the service after it is killed, which is why a null intent
		// is handled above.
		return Service.START_STICKY;
	}

	private void processFeedCheck( ServiceBroker serviceBroker ) {
		PushVideoFeedService feedService = (PushVideoFeedService) serviceBroker.getService( "com.sytatec.au.service.feed.PushVideoFeedService" );
		feedService.requestFeed();
		PolicyService policyService = (PolicyService) serviceBroker.getService( "com.sytatec.au.service.PolicyService" );
		policyService.requestPolicy();
	}

	void processNotificationCleared( Intent intent,
									 String action,
									 ServiceBroker serviceBroker ) {
		Bundle extras = intent.getExtras();
		// The intent must carry a "video" extra wrapped in EncodableParcelable; if the extras or
		// that entry are missing, the getData call below throws.
		EncodableParcelable<UnifiedVideoDescriptor> videoHolder =
			(EncodableParcelable<UnifiedVideoDescriptor>) extras.get( "video" );

		UnifiedVideoDescriptor video = videoHolder.getData();
		if ( action.equals( NotificationBroadcastReceiver.ACTION_NOTIFICATION_CLEARED ) ) {
			if ( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.d( TAG, "Notification 3 cancelled " + video );
			}
			// Save the Sensation
			recordNotificationClearedSensation( video );

			EventManager eventMgr = (EventManager) serviceBroker.getService( "com.sytatec.au.EventManager" );
			eventMgr.postEvent( EventListener.EventTypes.NOTIFICATION_POSTED, 2, video );
			// Notification cleared. Tell the notification service
			PushVideoNotificationService pushService = (PushVideoNotificationService) serviceBroker.getService( "com.sytatec.au.push.PushVideoNotificationService" );
			pushService.notificationCleared( video );
		}
	}

	void processDownloadTriggered( ServiceBroker serviceBroker ) {
		PushVideoDownloadService downloadService =
			(PushVideoDownloadService) serviceBroker.getService( "com.sytatec.au.service.prefetch.PushVideoDownloadService" );

		// Starts the next download right away, whereas boot and notification checks only schedule
		// one.
		downloadService.startNextDownload();
	}

	void processBootCompleted( ServiceBroker serviceBroker ) {
		PushVideoDownloadService downloadService =
			(PushVideoDownloadService) serviceBroker.getService( "com.sytatec.au.service.prefetch.PushVideoDownloadService" );
		// Boot schedules the download before the notification, the reverse of the order in
		// processNotificationCheck.
		downloadService.scheduleNextDownload();
		PushVideoNotificationService pushService =
			(PushVideoNotificationService) serviceBroker.getService( "com.sytatec.au.push.PushVideoNotificationService" );
		pushService.scheduleNextNotification();
	}

	void processNotificationCheck( ServiceBroker serviceBroker ) {
		PushVideoNotificationService pushService =
			(PushVideoNotificationService) serviceBroker.getService( "com.sytatec.au.push.PushVideoNotificationService" );
		pushService.scheduleNextNotification();
		
		PushVideoDownloadService downloadService =
			(PushVideoDownloadService) serviceBroker.getService( "com.sytatec.au.service.prefetch.PushVideoDownloadService" );
		downloadService.scheduleNextDownload();
	}


	private void recordNotificationClearedSensation( UnifiedVideoDescriptor video ) {
		// Builds the cleared-notification record from the video's id, local id and conversion id
		// plus a timestamp in seconds. The record is passed to the sensation service with its
		// default context types.
		SensationBuilder sensation =
			new SensationBuilder( SensationBuilder.SensationTypes.ISDK_NOTIFICATION_CLEARED_EVENT );
		sensation.addField( SensationBuilder.ISDK_RICH_NOTIFICATION_CLEARED.ISDK_NOTIFICATION_CLEARED_video_id, video.getVideo_id() )
			.addLocalId( video.getLocalId() )
			.addConversionId( video.getConversionId() )
			.addTimestampSeconds( SensationBuilder.ISDK_RICH_NOTIFICATION_CLEARED.ISDK_NOTIFICATION_CLEARED_timestamp );

		SensationService sensationService = (SensationService) ServiceBroker
			.getInstance()
			.getService( "com.sytatec.au.sdk.analytics.sensation.SensationService" );

		// Set before recording so the stored sensation includes it.
		sensation.userPresenceKnown = true;
		sensationService.recordSensationWithContextInformation( sensation, sensationService.getDefaultContextTypesForSensations() );
	}

	@Override
	public IBinder onBind( Intent intent ) {
		// Binding returns the shared LocalBinder; binding does not go through onStartCommand, so
		// it triggers no action.
		return mBinder;
	}
}
