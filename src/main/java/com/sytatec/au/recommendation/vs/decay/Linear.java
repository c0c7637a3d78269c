/*
 * Returns 1/(1 + 0.0001·d⁵)³ for elapsed days d, ignoring expiration; 10 days gives 1/1331.
 */
package com.sytatec.au.recommendation.vs.decay;

public class Linear extends Decay {
	@Override
	public double compute(double expiration, double progress) {
		progress /= 86400.0; // Convert seconds to days
		return 1.0/Math.pow(1.0 + 0.0001*Math.pow(progress, 5), 3);
	}
}
