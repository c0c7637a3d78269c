/*
 * Solves for weights in closed form with Jama, using a design matrix whose first column is all
 * ones for the bias. With nonzero lambda it computes (XᵀX + λ·diag(prior²))⁻¹·Xᵀ·y. Otherwise it
 * computes X⁻¹·y. Any exception during the solve is logged and yields null. The opt argument is
 * not used.
 */
package com.sytatec.au.recommendation.ml.optimisation;

import Jama.Matrix;

import com.sytatec.au.foundation.tool.LogIncoming;

public class TikhonovLeastSquares extends Optimiser {
	@Override
	public double[] optimise(Optimisation opt, double[][] x, double[] y, double lambda, double[] prior) {
		int coeffs    = x[0].length+1;
		Matrix mat_x  = new Matrix(x.length, coeffs);
		// y as a single column vector, one row per sample.
		Matrix mat_la = new Matrix(y,        y.length);
		
		for (int i=0; i < x.length; i++) {
			mat_x.set(i, 0, 1.0);
			for (int j=1; j < coeffs; j++) {
				mat_x.set(i, j, x[i][j-1]);
			}
		}
		
		double[] weights;
		// When lambda is nonzero, prior must have x[0].length+1 entries, bias first.
		if (lambda != 0.0) {
			Matrix mat_xtx  = mat_x.transpose().times(mat_x);
			Matrix mat_ltl  = Matrix.identity(coeffs, coeffs);
			
			// Populate the diagonal with the squared prior, scaled by lambda below
			for (int i=0; i < coeffs; i++) {
				// Squares each prior entry, so a prior of 2 adds 4·lambda to that diagonal term.
				mat_ltl.set(i, i, prior[i]*prior[i]);
			}
			
			mat_ltl = mat_ltl.times(lambda);
			try {
				Matrix mat_inv = mat_xtx.plus(mat_ltl).inverse();
				Matrix mat_w   = (mat_inv.times(mat_x.transpose())).times(mat_la);
				weights = mat_w.getColumnPackedCopy();
			}
			catch (Exception e) {
				LogIncoming.e(TikhonovLeastSquares.class.getName(), "Unable to inverse AtALtL", e);
				weights = null;
			}
		}
		else {
			try {
				// A matrix Jama cannot invert throws here, and the catch turns that into null.
				Matrix mat_w = mat_x.inverse().times(mat_la);
				weights = mat_w.getColumnPackedCopy();
			}
			catch (Exception e) {
				LogIncoming.e(TikhonovLeastSquares.class.getName(), "Unable to inverse A", e);
				weights = null;
			}
		}
		return weights;
	}

	@Override
	public boolean regularised() {
		return true;
	}
}
