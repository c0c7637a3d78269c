/*
 * Static helpers that set a thread's priority and log the new value under the caller's tag.
 */
package com.sytatec.au.foundation.tool.thread;

import com.sytatec.au.foundation.tool.LogIncoming;

public class ThreadUtils {

    public static void lowerPrio(Thread thread, String tag) {
        int currPrio = thread.getPriority();
        // Any thread above priority 1 is set to 4, so one at 2 or 3 ends up higher; a thread at 1
        // stays where it is.
        if (currPrio > Thread.MIN_PRIORITY) {
            LogIncoming.d(tag, "Set priority to " + 4);
            thread.setPriority(4);
        }
    }

    public static void minPrio(Thread t, String tag) {
        LogIncoming.d(tag, "Set priority to " + Thread.MIN_PRIORITY);
        t.setPriority(Thread.MIN_PRIORITY);
    }

    public static void highPrio(Thread t, String tag) {
        LogIncoming.d(tag, "Set " + tag + " to priority to " + Thread.MAX_PRIORITY);
        t.setPriority(Thread.MAX_PRIORITY);
    }

}
