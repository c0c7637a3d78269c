/*
 * Returns progress/expiration, rising toward 1, then 0 once progress reaches expiration.
 */
package com.sytatec.au.recommendation.vs.decay;

public class Linear_old extends Decay {
	@Override
	public double compute(double expiration, double progress) {
		double ratio = 0.0;
		if (progress < expiration) {
			ratio = progress/expiration;
		}
		return ratio;
	}
}
