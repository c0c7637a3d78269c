/*
 * Reports the default display's current rotation, read fresh from the window service on each call.
 */
package com.sytatec.au.foundation.context;

import android.content.Context;
import android.view.WindowManager;

public class Orientation {

	/**
	 * The display's rotation (Surface.ROTATION_0 to ROTATION_270), -1 when there is no display.
	 */
	public static int getRotation(Context ctx) {
		WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		if (wm == null) {
			return -1;
		}
		// The value is a Surface code from 0 to 3, not degrees; a display turned 90 degrees gives
		// 1.
		return wm.getDefaultDisplay().getRotation();
	}
}
