/*
 * Samples the device's current activity by running an ActivityHandler for 25 seconds under a
 * shared static lock, then returns its best three activities without the unknown entry. A
 * recording less than a minute old is reused, so calls within that window read the earlier
 * handler's result instead of starting a new sample.
 */
package com.sytatec.au.foundation.context;

import android.content.Context;

import com.activityrecognition.ActivityHandler;
import com.sytatec.au.foundation.context.ContextCollectionService.ISDK_ACTIVITY_TYPE;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ActivityContext {
	static long actRecorded = 0;
	static final String TAG = ActivityContext.class.getName();
	static Object lock = new Object();
	static ActivityHandler actHandler;
	
    public static HashMap<ISDK_ACTIVITY_TYPE, Double> getActivities(final Context ctx) {
    	long now = System.currentTimeMillis();
    	
    	// The lock serializes recordings: a second caller waits for the running 25-second sample,
    	// then finds actRecorded fresh and reuses it.
    	synchronized (lock) {
    		// Reuse the last recording if it is less than a minute old
            if ((now-actRecorded) < 60000 && actHandler != null) {
            	LogIncoming.w(TAG, "Recently running");
            } else {
                actHandler = new ActivityHandler(ctx);
                actHandler.start();
                try {
                    Thread.sleep(25000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                actHandler.stop();
                actRecorded = System.currentTimeMillis();
            }
    	}
        
        // An empty map is returned when no handler exists or it is not ready, so callers can test
        // isEmpty.
        HashMap<ISDK_ACTIVITY_TYPE, Double> actMap = null;
        if (actHandler != null && actHandler.ready()) {
            actMap = actHandler.getBestThree();
            if (actMap.containsKey(ContextCollectionService.ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_unknown)) {
            	actMap.remove(ContextCollectionService.ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_unknown);
            }
        } else { //return an empty map
            actMap = new LinkedHashMap<ISDK_ACTIVITY_TYPE, Double>();
        }
				
		return actMap;
	}
}
