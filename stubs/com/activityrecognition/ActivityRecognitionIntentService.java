/*
 * Stand-in for the outside activity-recognition helper package (absent here). This service takes
 * each result intent that the device's recognition service sends: the int array extras
 * "activity_types" (Play services' DetectedActivity codes) and "confidences" (0..100), pair by
 * pair, and hands them to the live ActivityHandler.
 */
package com.activityrecognition;

import android.app.IntentService;
import android.content.Intent;

import com.sytatec.au.foundation.datacollection.activityrecognition.Activity;

import java.util.ArrayList;
import java.util.List;

public class ActivityRecognitionIntentService extends IntentService {

    public static final String EXTRA_ACTIVITY_TYPES = "activity_types";
    public static final String EXTRA_CONFIDENCES = "confidences";

    public ActivityRecognitionIntentService() {
        super("ActivityRecognitionIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int[] types = intent.getIntArrayExtra(EXTRA_ACTIVITY_TYPES);
        int[] confidences = intent.getIntArrayExtra(EXTRA_CONFIDENCES);
        if (types == null || confidences == null) {
            return;
        }
        List<Activity> activities = new ArrayList<Activity>();
        for (int i = 0; i < Math.min(types.length, confidences.length); i++) {
            activities.add(new Activity(types[i], confidences[i]));
        }
        ActivityHandler.deliver(activities);
    }
}
