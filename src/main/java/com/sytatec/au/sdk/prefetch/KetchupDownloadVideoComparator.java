/*
 * Orders videos for download by reusing the base comparator and overriding only its
 * embargo-priority test. A video counts as a priority when its embargo release lies strictly
 * between the reference time and that time plus the configured window. The reference time is fixed
 * at construction, so a comparator kept for a long time keeps judging against that moment.
 */
package com.sytatec.au.sdk.prefetch;

import com.sytatec.au.foundation.KetchupVideoComparator;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

/**
 * Comparison order for video download management.
 * 
 * Videos whose embargo release falls within the embargo priority window are
 * treated as a priority for download.
 * 
 **/
public class KetchupDownloadVideoComparator extends KetchupVideoComparator implements Comparator<UnifiedVideoDescriptor> {

    /**
     * Check for videos that are about to be released with a higher priority on download
     */

    private final long mEmbargoPriorityInterval;

    public KetchupDownloadVideoComparator(long embargoPriorityWindow) {
        // Takes one snapshot of the clock, and all later comparisons use it.
        this(System.currentTimeMillis(), embargoPriorityWindow);
    }

    /**
     * Creates a KetchupVideoComparator for download order
     * 
     * @param currentTimeMs
     *            - current time in milliseconds
     * @param embargoPriorityWindow
     *            - amount of time before a video's embargo release in which it is a download priority
     */
    public KetchupDownloadVideoComparator(long currentTimeMs, long embargoPriorityWindow) {
        super(currentTimeMs);
        mEmbargoPriorityInterval = embargoPriorityWindow;
    }

    /**
     * Returns true if the video is a priority for download
     * 
     * @param video
     * @return true if the video embargo is in the embargo priority window
     *         interval.
     */
    @Override
    protected boolean isPriorityForEmbargoRelease(UnifiedVideoDescriptor video) {

        final long embargoEpoch = video.getEmbargoEpoch();

        // Worked example with reference 1,000 and window 500: an embargo of 1,200 is a priority.
        // An embargo of 1,500 is not, because the upper bound is exclusive. An embargo of 900 or 0
        // is not a priority either.
        if ((embargoEpoch > 0) && (embargoEpoch > mCurrentTimeMs)) {
            // this is only a priority if the embargo is in the embargo priority
            // time window
            boolean isEmbargoInWindow = embargoEpoch < (mCurrentTimeMs + mEmbargoPriorityInterval);
            return isEmbargoInWindow;
        }

        // not a priority if there is no embargo or it has already passed
        return false;
    }
}
