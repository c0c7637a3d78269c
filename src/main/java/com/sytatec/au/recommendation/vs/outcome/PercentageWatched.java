/*
 * Scores a user-video pair by the video's percentage-watched value, capped at max (1.0) with no
 * lower bound. The user argument is ignored, and normalise returns false.
 */
package com.sytatec.au.recommendation.vs.outcome;

import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;

public class PercentageWatched extends Outcome {
	private static final double DEFAULT_MAX = 1.0;
	
	private static final VideoMap.Key[] REQUIRED_KEYS = { VideoMap.Key.VID_PERCENTAGE_WATCHED };

	private double max = DEFAULT_MAX;
	
	@Override
	public double compute(User user, VideoMap video) {
		double outcome = video.getAsDouble(VideoMap.Key.VID_PERCENTAGE_WATCHED);
		if (outcome > max) {
			outcome = max;
		}		
		return outcome;
	}
	
	@Override
	public VideoMap.Key[] requiredKeys() {
		return REQUIRED_KEYS;
	}

	@Override
	public boolean normalise() {
		return false;
	}
}
