package com.sytatec.au.sdk.notification;

import android.app.Notification;
import android.content.Context;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

/**
 * This interface defines how to create a notification for a video.
 *
 * This allows the app to customize the notification for their experience.
 *
 */
public interface PVNotification {

    /**
     * Create a Android Notification for the video for the Android notification system
     * to display.
     *
     * @param video
     * @param context
     * @return the notification to display
     */
    public Notification createNotification(UnifiedVideoDescriptor video, Context context) ;
}
