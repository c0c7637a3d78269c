/*
 * Returns 1 while progress is below expiration and 0 from then on.
 */
package com.sytatec.au.recommendation.vs.decay;

public class Step extends Decay {
	@Override
	public double compute(double expiration, double progress) {
		double ratio = 0.0;
		if (progress < expiration) {
			ratio = 1.0;
		}
		return ratio;
	}
}
