/*
 * Samples the battery charge and power source on demand from the system's sticky battery
 * broadcast.
 */
package com.sytatec.au.foundation.context;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerContext {

	/**
	 * Reads the sticky battery broadcast: the battery percent (0..100) and the plugged code
	 * (0 on battery, else BatteryManager's BATTERY_PLUGGED_ value), -1 for what is unknown.
	 */
	public static int[] getCurrBattLevel(Context ctx) {
		// A null receiver registers nothing and only returns the last sticky battery intent, so
		// there is nothing to unregister.
		Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return new int[] { -1, -1 };
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// The level is scaled to 0..100 and truncated: level 45 on scale 200 gives 4500 / 200 =
		// 22.5, reported as 22.
		int percent = (level < 0 || scale <= 0) ? -1 : (int) ((double) (100 * level) / scale);
		return new int[] { percent, battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) };
	}
}
