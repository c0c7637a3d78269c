package com.sytatec.au.sdk.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.PushVideoAppRunner;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

/**
 * Handles GCM intents handed over by GcmBroadcastReceiver, one at a time on the IntentService
 * worker thread.
 */
public class GcmIntentService extends IntentService {
	private static final String TAG =
		GcmIntentService.class.getSimpleName();
	private static final String COLLAPSE_KEY_POLICY = "policy";
	private static final String COLLAPSE_KEY_STATIC_FEED = "static-feed";
	private static final String COLLAPSE_KEY_DYNAMIC_FEED = "dynamic-feed";

	/**
	 * Extras key under which a push carries its collapse key.
	 */
	static final String COLLAPSE_KEY = "collapse_key";

	public GcmIntentService() {
		super( "GcmIntentService" );
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm =
			GoogleCloudMessaging.getInstance( this );

		// The getMessageType() intent parameter must be
		// the intent you received in your BroadcastReceiver
		String messageType = gcm.getMessageType( intent );

		// Send-error and deleted messages are accepted but do nothing. Only regular messages and
		// those with no type reach handleGCMMessage. The wake lock is released below in every
		// case, including when extras are empty.
		if ( extras != null &&
			!extras.isEmpty() ) { // has effect of unparcelling Bundle
			/**
			 * Filter messages based on message type and
			 * filter out anything we are not prepared to handle
			 */
			if ( GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(
				messageType ) ) {
			} else if ( GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(
				messageType ) ) {
			} else if ( GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(
				messageType ) ) {
				handleGCMMessage( extras );
			} else if ( messageType == null ) {
				/**
				 * Messages without a message type are handled
				 * as well so that no push payload is dropped
				 */
				handleGCMMessage( extras );
			}
		}


		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent( intent );
	}

	/**
	 * Runs the collapse-key action first, then posts the event.
	 */
	private void handleGCMMessage( Bundle extras ) {
		// Reconfigure the SDK when the ServiceBroker is not set up
		ServiceBroker serviceBroker = ServiceBroker.getInstance();
		// When no ServiceBroker exists yet, the SDK is reconfigured first, so the service lookups
		// below can succeed.
		if ( serviceBroker == null ) {
			PushVideoAppRunner appRunner = new PushVideoAppRunner( getApplicationContext() );
			appRunner.reconfigure();
			serviceBroker = ServiceBroker.getInstance();
		}
		if ( LogIncoming.SHOW_DEBUG ) {
			LogIncoming.i( TAG, "Received push:" + extras );
		}

		processCollapseKey( extras, serviceBroker );
		EventManager eventMgr =
			serviceBroker.getEventManager();
		eventMgr.postEvent( PushVideoFeedService.ServiceFeed.SERVICE_FEED, PushVideoFeedService.ServiceFeed.PUSH_RECEIVED, null );
	}

	/**
	 * The collapse key selects a single refresh: the dynamic feed, the static feed built from the
	 * policy's static URLs, or a new policy. A missing or unknown key is only logged.
	 */
	private void processCollapseKey( Bundle extras, ServiceBroker serviceBroker ) {
		String collapseKey = extras.getString( COLLAPSE_KEY );
		PushVideoFeedService feedService = (PushVideoFeedService) serviceBroker.getService( "com.sytatec.au.service.feed.PushVideoFeedService" );
		PolicyService policyService = (PolicyService) serviceBroker.getService( "com.sytatec.au.service.PolicyService" );

		if ( COLLAPSE_KEY_DYNAMIC_FEED.equals( collapseKey ) ) {
			feedService.requestDynamicFeed();
		} else if ( COLLAPSE_KEY_STATIC_FEED.equals( collapseKey ) ) {
			Policy policy = policyService.getPolicy();
			feedService.requestStaticFeed( policy.getStaticUrls() );
		} else if ( COLLAPSE_KEY_POLICY.equals( collapseKey ) ) {
			policyService.requestPolicy();
		} else {
			if ( LogIncoming.SHOW_DEBUG ) {
				LogIncoming.w( TAG, "Ignoring unrecongized collapse key value: " + collapseKey );
			}
		}
	}
}
