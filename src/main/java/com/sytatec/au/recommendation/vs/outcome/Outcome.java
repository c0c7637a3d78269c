package com.sytatec.au.recommendation.vs.outcome;

import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;

/**
 * Scores a user-video pair. The subclasses shown read only the video.
 */
public abstract class Outcome {	
	
	
	/**
	 * Compute the outcome score for a user-video pair.
	 * @return The outcome score.
	 */
	public abstract double compute(User user, VideoMap video);
	
	
	/**
	 * Keys that compute reads from the VideoMap.
	 */
	public abstract VideoMap.Key[] requiredKeys();


	public abstract boolean normalise();
}
