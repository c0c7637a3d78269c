/*
 * Orders notification videos with the parent comparator at a fixed reference time, changing only
 * the embargo-priority test.
 */
package com.sytatec.au.sdk.push.notification;

import com.sytatec.au.foundation.KetchupVideoComparator;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

/**
 * Video comparator for notifications: videos whose embargo was released within
 * the last two days get priority.
 */
public class KetchupNotificationVideoComparator extends KetchupVideoComparator 
{
	/**
	 * Two days in milliseconds, 172,800,000, which fits in int arithmetic.
	 */
	private static final long EMBARGO_WINDOW = (24 * 60 * 60 * 1000) * 2;

	public KetchupNotificationVideoComparator(long currentTimeMs) 
	{
		super(currentTimeMs);
	}
	
	public KetchupNotificationVideoComparator()
	{
		super(System.currentTimeMillis());
	}
	
	@Override
	protected boolean isPriorityForEmbargoRelease(UnifiedVideoDescriptor aVideo) 
	{
		final long embargoEpoch = aVideo.getEmbargoEpoch();
		
		if (embargoEpoch > 0L)
		{
			// With current time 200,000,000, an epoch of 30,000,000 is after 27,200,000, so the
			// video has priority.
			return embargoEpoch > (this.mCurrentTimeMs - EMBARGO_WINDOW);
		}
		else
		{
			return false;
		}
	}
}
