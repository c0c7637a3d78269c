/*
 * Scores percentage watched plus share and like bonuses, or deleted for binned videos, then caps
 * the result at max. Since every bonus defaults to 0.0, an unbinned video scores only its
 * percentage watched, capped at 1.0, and a binned one scores 0.
 */
package com.sytatec.au.recommendation.vs.outcome;

import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;

public class SharedLikedDeletedPercentageWatched_old extends Outcome {
	private static final double DEFAULT_DELETED = 0.0;
	private static final double DEFAULT_SHARED  = 0.0;
	private static final double DEFAULT_LIKED   = 0.0;
	private static final double DEFAULT_MAX     = 1.0;
	
	private static final VideoMap.Key[] REQUIRED_KEYS = {
		VideoMap.Key.VID_BINNED,
		VideoMap.Key.VID_HAS_SHARED,
		VideoMap.Key.VID_LIKED,
		VideoMap.Key.VID_PERCENTAGE_WATCHED
	};

	private double deleted = DEFAULT_DELETED;
	private double shared  = DEFAULT_SHARED;
	private double liked   = DEFAULT_LIKED;
	private double max     = DEFAULT_MAX;
	
	@Override
	public double compute(User user, VideoMap video) {
		double outcome = video.getAsDouble(VideoMap.Key.VID_PERCENTAGE_WATCHED);
		if (video.getBoolean(VideoMap.Key.VID_BINNED)) {
			outcome = deleted;
		}
		else {
			if (video.getBoolean(VideoMap.Key.VID_HAS_SHARED)) {
				outcome += shared;
			}
			if (video.getBoolean(VideoMap.Key.VID_LIKED)) {
				outcome += liked;
			}
		}
		// The cap applies to binned and unbinned videos alike, with no lower bound.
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
