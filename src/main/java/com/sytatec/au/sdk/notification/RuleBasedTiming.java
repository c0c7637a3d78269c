/*
 * Gates notifications on user presence. It returns true only when UserPresenceContext reports
 * exactly 1, and it logs the outcome either way.
 */
package com.sytatec.au.sdk.notification;

import com.sytatec.au.foundation.context.UserPresenceContext;
import com.sytatec.au.foundation.tool.LogIncoming;

/*
 * Decides whether the current user presence context allows a notification
 */
public class RuleBasedTiming {
    private static final String TAG = RuleBasedTiming.class.getName();

    /**
     * The timing is right only when the user presence reported by
     * {@link com.sytatec.au.foundation.context.UserPresenceContext} is 1.
     *
     * @return true if it is the right context for receiving notification
     */
    public static boolean rightContextForNotification () {

        int userPresence = UserPresenceContext.getUserPresence();
        // The test is an exact match, so 0, 2 or any negative code all deny the notification.
        if(userPresence == 1) {
            LogIncoming.i(TAG, "Right context for notification");
            return true;
        }
        LogIncoming.i(TAG, "Wrong context for notification");
        return false;
    }


}
