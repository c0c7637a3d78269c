package com.sytatec.au.recommendation.vs.decay;

/**
 * The Decay class handles the time-decay in feedback.
 */
public abstract class Decay {
	/**
	 * Compute the time-decay factor at any time.
	 * @param expiration The time at which the feedback has no effect.
	 * @param progress The progress time.
	 * @return The decay factor in [0.0, 1.0].
	 */
	public abstract double compute(double expiration, double progress);
}
