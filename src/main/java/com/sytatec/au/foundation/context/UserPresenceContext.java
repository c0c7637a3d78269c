/*
 * Keeps a process-wide estimate of whether the user is at the device, updated from screen and
 * unlock broadcasts once start has registered the receiver. getUserPresence only returns the
 * stored value.
 */
package com.sytatec.au.foundation.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytatec.au.foundation.tool.LogIncoming;

/**
 * Follows the screen and unlock broadcasts: 1 the user is present, 0 absent, -1 not known yet.
 */
public class UserPresenceContext extends BroadcastReceiver {

	static final String TAG = UserPresenceContext.class.getName();

	/**
	 * Stays -1 until the first broadcast after start, because the screen state at start is not
	 * read.
	 */
	static int presence = -1;

	static UserPresenceContext receiver = null;

	public static int getUserPresence() {
		return presence;
	}

	public static void start(Context ctx) {
		// Registers the receiver at most once per process.
		if (receiver == null) {
			receiver = new UserPresenceContext();
			// Android delivers the screen on and off broadcasts only to receivers registered at
			// runtime like this one.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			ctx.registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_SCREEN_OFF.equals(action)) {
			presence = 0;
		} else if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
			// Screen on counts as present even while the device is still locked; USER_PRESENT
			// follows the unlock.
			presence = 1;
		}
		LogIncoming.d(TAG, "user presence " + presence);
	}
}
