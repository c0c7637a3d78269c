/*
 * Scores the gap between the video's last-seen time and its first-recommendation-published time,
 * capped at max. The user is ignored, a negative gap passes through unchanged, and normalise
 * returns true, unlike the percentage-based outcomes.
 */
package com.sytatec.au.recommendation.vs.outcome;

import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;

public class TimeWatched extends Outcome {
	private static final double DEFAULT_MAX = 1209600;
	
	private static final VideoMap.Key[] REQUIRED_KEYS = {
		VideoMap.Key.VID_FIRST_REC_PUBLISHED,
		VideoMap.Key.VID_TIME_LAST_SEEN
		};

	private double max = DEFAULT_MAX;
	
	@Override
	public double compute(User user, VideoMap video) {
		double time_watched = video.getAsDouble(VideoMap.Key.VID_TIME_LAST_SEEN) - video.getAsDouble(VideoMap.Key.VID_FIRST_REC_PUBLISHED);
		if (time_watched > max) {
			time_watched = max;
		}		
		return time_watched;
	}
	
	@Override
	public VideoMap.Key[] requiredKeys() {
		return REQUIRED_KEYS;
	}

	@Override
	public boolean normalise() {
		return true;
	}
}
