/*
 * Scores a user-video pair from engagement flags. A binned video scores deleted (0). Otherwise, a
 * shared or liked video adds 0.7 and/or 1.0 to its percentage watched. Without either flag, the
 * score gains 0.2 when duration watched exceeds 30, and a video shorter than 50 with over 0.6
 * watched is set to 0.5 instead. The final cap of max applies to every branch.
 */
package com.sytatec.au.recommendation.vs.outcome;

import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;

public class SharedLikedDeletedPercentageWatched extends Outcome {
	private static final double DEFAULT_TIME_WATCHED_MIN= 30;
	private static final double DEFAULT_CONSIDER_LIKED= .2;
	
	
	private static final double DEFAULT_DELETED = 0.0;
	private static final double DEFAULT_SHARED  = 0.7;
	private static final double DEFAULT_LIKED   = 1.0;
	private static final double DEFAULT_MAX     = 1.0;
	private static final double DEFAULT_SCORE_WATCH_NOT_ENOUGH     = 0.5;
	
	private static final VideoMap.Key[] REQUIRED_KEYS = {
		VideoMap.Key.VID_BINNED,
		VideoMap.Key.VID_HAS_SHARED,
		VideoMap.Key.VID_LIKED,
		VideoMap.Key.VID_PERCENTAGE_WATCHED,
		VideoMap.Key.VID_DURATION,
		VideoMap.Key.VID_DURATION_WATCHED
	};

	private double deleted = DEFAULT_DELETED;
	private double shared  = DEFAULT_SHARED;
	private double liked   = DEFAULT_LIKED;
	private double max     = DEFAULT_MAX;
	private double score_considered_liked = DEFAULT_CONSIDER_LIKED;
	private double time_watched_min = DEFAULT_TIME_WATCHED_MIN;
	private double score_watch_not_enough = DEFAULT_SCORE_WATCH_NOT_ENOUGH;
	
	@Override
	public double compute(User user, VideoMap video) {
		double outcome = video.getAsDouble(VideoMap.Key.VID_PERCENTAGE_WATCHED);
		if (video.getBoolean(VideoMap.Key.VID_BINNED)) {
			outcome = deleted;
		}
		else {
			if (video.getBoolean(VideoMap.Key.VID_HAS_SHARED) || video.getBoolean(VideoMap.Key.VID_LIKED)) {
				
				if (video.getBoolean(VideoMap.Key.VID_HAS_SHARED)) {
					// Example: shared at 0.5 watched gives 1.2, which the cap below reduces to
					// 1.0.
					outcome += shared;
				}
				if (video.getBoolean(VideoMap.Key.VID_LIKED)) {
					outcome += liked;
				}
			}else{
				outcome += video.getAsDouble(VideoMap.Key.VID_DURATION_WATCHED) > time_watched_min ? score_considered_liked : 0;
				
				// Overrides the watch bonus above: 0.9 watched of a 40-long video with 36 watched
				// first gives 1.1, then becomes 0.5.
				if (video.getAsDouble(VideoMap.Key.VID_DURATION) < 50 && video.getAsDouble(VideoMap.Key.VID_PERCENTAGE_WATCHED) > 0.6) {
					outcome = score_watch_not_enough;
				}
			}
		}
		// Only an upper cap; a negative percentage passes through unchanged.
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
