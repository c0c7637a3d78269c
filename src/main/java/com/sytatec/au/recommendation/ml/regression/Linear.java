/*
 * A linear model that serves both as a Regressor and as the function an Optimiser fits.
 * Predictions are the inner product of each row with the weights via IncomingMath. predict clips
 * scores to [0, 1] when truncate is set, while values, which optimisers call, never clips. The
 * Jacobian is constant because the model is linear in its weights.
 */
package com.sytatec.au.recommendation.ml.regression;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.recommendation.ml.IncomingMath;

public class Linear extends Regressor {
	private static final boolean DEFAULT_TRUNCATE = true;

	public boolean truncate = DEFAULT_TRUNCATE;
	
	@Override
	public double[] predict(double[][] x) {
		return compute(x, weights, truncate);
	}

	@Override
	public double[] values(double[][] x, double[] weights) {
		return compute(x, weights, false);
	}

	@Override
	public double[][] jacobian(double[][] x, double[] weights) {
		double[][] jacobian = new double[x.length][weights.length];
		for (int i=0; i < x.length; i++) {
			for (int j=0; j < weights.length; j++) {
				// Column 0 is the bias derivative (always 1) and column j holds x[i][j-1]; for
				// example, row {3, 5} gives {1, 3, 5}.
				jacobian[i][j] = (j > 0) ? x[i][j-1] : 1.0;
			}
		}
		return jacobian;
	}
	
	private double[] compute(double[][] x, double[] weights, boolean truncate) {
		double[] predictions = new double[x.length];
		
		double score;
		for (int i=0; i < x.length; i++) {
			score = IncomingMath.innerProduct(x[i], weights);
			// Clipping example: 1.3 becomes 1.0 and -0.2 becomes 0.0; values in between pass
			// unchanged.
			if (truncate) {
				if (score < 0.0) {
					if (LogIncoming.SHOW_DEBUG) {
						LogIncoming.d(this.getClass().getName(), "Truncating score [" + score + "] to 0");
					}
					score = 0.0;
				}
				else if (score > 1.0) {
					if (LogIncoming.SHOW_DEBUG) {
						LogIncoming.d(this.getClass().getName(), "Truncating score [" + score + "] to 1");
					}
					score = 1.0;
				}
			}
			predictions[i] = score;
		}
		return predictions;
	}	
}
