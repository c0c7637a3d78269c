package com.sytatec.au.sdk.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.sytatec.au.foundation.tool.LogIncoming;

/**
 * This {@link WakefulBroadcastReceiver} receives Intents {@value #GCM_RECEIVE_ACTION} from the Android
 * GCM system when push notifications are received from the server.
 */
public class GcmBroadcastReceiver
	extends WakefulBroadcastReceiver {
	// Value of the action of the GCM intent broadcasted when
	// a GCM message has been received.
	public static final String GCM_RECEIVE_ACTION =
		"com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive( Context context, Intent intent ) {
		String action = intent.getAction();
		if ( LogIncoming.SHOW_DEBUG ) {
			Log.i( "GcmBroadcastReceiver", "Got broadcast " + action );
		}

		// Other actions are only logged; no service is started and no wake lock is taken.
		if ( GCM_RECEIVE_ACTION.equals( action ) ) {

			// Explicitly direct the received intent to GcmIntentService
			// and start it while holding a wake lock.
			ComponentName comp =
				new ComponentName( context.getPackageName(),
					GcmIntentService.class.getName() );

			// Setting the component makes the intent explicit, so it reaches GcmIntentService in
			// this package.
			intent.setComponent( comp );
			Log.i( "GcmBroadcastReceiver", "Starting service @ " + SystemClock.elapsedRealtime() );
			// The wake lock taken here is released by GcmIntentService through
			// completeWakefulIntent once the message has been handled.
			startWakefulService( context, intent );
		}
	}
}
