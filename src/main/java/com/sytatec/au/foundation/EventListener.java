/*
 * Callback through which posted events reach subscribers, with service and action given as integer
 * codes plus an arbitrary payload. The nested constants name the event codes.
 */
package com.sytatec.au.foundation;

public interface EventListener {
    /**
     * Called when an event the listener subscribed to is posted.
     * 
     * @param pService
     * @param pAction
     * @param pData
     */
    public void onEvent(int pService, int pAction, Object pData);
    
    /**
     * Each code is positive, so none collides with the -1 value that matching treats as a
     * wildcard.
     */
    public static interface EventTypes {
        public static final int INSTALL_RESPONSE = 1;
        public static final int SUBSCRIPTION_RESPONSE = 2;
        public static final int VIDEO_DOWNLOAD_COMPLETE = 3;
        public static final int FEED_RESPONSE = 4;        
        public static final int NOTIFICATION_REQUEST_RESPONSE = 5;
        public static final int POLICY_RESPONSE = 6;
        public static final int NOTIFICATION_POSTED = 7;
        public static final int SENSATION_RESPONSE = 8;
        public static final int SESSION_RESPONSE = 9;
        public static final int THUMB_DOWNLOAD_COMPLETE = 10;
        public static final int VIDEO_PLAYER_SEEK_MONITOR = 1000;
    }
}
