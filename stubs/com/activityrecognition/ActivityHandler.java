/*
 * Stand-in for the outside activity-recognition helper package (absent here). Between start()
 * and stop() it collects the results that ActivityRecognitionIntentService hands on, and keeps
 * the highest confidence seen for each activity.
 */
package com.activityrecognition;

import android.content.Context;

import com.sytatec.au.foundation.context.ContextCollectionService.ISDK_ACTIVITY_TYPE;
import com.sytatec.au.foundation.datacollection.activityrecognition.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityHandler {

    // Play services' DetectedActivity codes
    static final int IN_VEHICLE = 0;
    static final int ON_BICYCLE = 1;
    static final int ON_FOOT = 2;
    static final int STILL = 3;
    static final int UNKNOWN = 4;
    static final int TILTING = 5;
    static final int WALKING = 7;
    static final int RUNNING = 8;

    private static ActivityHandler sLive;

    private final Map<ISDK_ACTIVITY_TYPE, Double> mConfidences = new HashMap<ISDK_ACTIVITY_TYPE, Double>();
    private boolean mReady = false;

    public ActivityHandler(Context context) {
    }

    public void start() {
        synchronized (ActivityHandler.class) {
            sLive = this;
        }
    }

    public void stop() {
        synchronized (ActivityHandler.class) {
            if (sLive == this) {
                sLive = null;
            }
        }
    }

    public synchronized boolean ready() {
        return mReady;
    }

    /**
     * @return the at most three most confident activities, confidence from 0 to 1
     */
    public synchronized HashMap<ISDK_ACTIVITY_TYPE, Double> getBestThree() {
        List<Map.Entry<ISDK_ACTIVITY_TYPE, Double>> entries = new ArrayList<Map.Entry<ISDK_ACTIVITY_TYPE, Double>>(mConfidences.entrySet());
        Collections.sort(entries, (a, b) -> Double.compare(b.getValue(), a.getValue()));
        HashMap<ISDK_ACTIVITY_TYPE, Double> best = new HashMap<ISDK_ACTIVITY_TYPE, Double>();
        for (int i = 0; i < Math.min(3, entries.size()); i++) {
            best.put(entries.get(i).getKey(), entries.get(i).getValue());
        }
        return best;
    }

    static void deliver(List<Activity> activities) {
        ActivityHandler live;
        synchronized (ActivityHandler.class) {
            live = sLive;
        }
        if (live != null) {
            live.record(activities);
        }
    }

    private synchronized void record(List<Activity> activities) {
        for (Activity activity : activities) {
            ISDK_ACTIVITY_TYPE type = toType(activity.type);
            double confidence = activity.confidence / 100.0;
            Double known = mConfidences.get(type);
            if (known == null || known < confidence) {
                mConfidences.put(type, confidence);
            }
        }
        mReady = true;
    }

    static ISDK_ACTIVITY_TYPE toType(int code) {
        switch (code) {
            case IN_VEHICLE:
                return ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_automotive;
            case ON_BICYCLE:
                return ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_bicycle;
            case ON_FOOT:
            case WALKING:
                return ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_walking;
            case RUNNING:
                return ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_running;
            case STILL:
                return ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_stationary;
            default:
                return ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_unknown;
        }
    }
}
