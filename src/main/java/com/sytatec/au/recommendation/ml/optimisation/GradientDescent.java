/*
 * Fits a weight vector, bias first, by steepest descent on the sum of squared residuals plus an
 * optional prior-weighted ridge term. optimise starts from random weights and calls estimate
 * repeatedly. Each estimate call takes values and the Jacobian from the supplied Optimisation,
 * builds the gradient and picks a step length by backtracking, using compute for the loss and
 * update for the step. Iteration stops when the Euclidean change in weights falls below converge,
 * after limit iterations, or when estimate returns null on a NaN, which makes optimise return
 * null.
 */
package com.sytatec.au.recommendation.ml.optimisation;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.recommendation.fw.Deterministic;
import com.sytatec.au.recommendation.fw.RecommendationUtils;

import java.util.Random;

public class GradientDescent extends Optimiser implements Deterministic {
	/**
	 * armijo[0] is the step shrink factor beta and armijo[1] the sufficient-decrease threshold
	 * sigma, so trial steps run 1, 0.5, 0.25 and so on.
	 */
	private static final double[] DEFAULT_ARMIJO  = {0.5, 0.2};
	/**
	 * Also the lower bound on the step length alpha in estimate.
	 */
	private static final double   DEFAULT_CONVERGE = 0.0000000001;
	private static final int      DEFAULT_LIMIT   = 100000000;
	private static final int      DISPLAY_DELTA   = 10000;
	
	private int      limit   = DEFAULT_LIMIT;
	private double   converge = DEFAULT_CONVERGE;
	private double[] armijo  = DEFAULT_ARMIJO;
	
	@Override
	public double[] optimise(Optimisation opt, double[][] x, double[] y, double lambda, double[] prior) {
		// One extra slot for the bias weight; x must have at least one row or x[0] throws.
		double[] weights     = new double[x[0].length+1];
		double[] old_weights = new double[x[0].length+1];
		
		Random random = new Random(RecommendationUtils.seed(this));
		for (int i=0; i < weights.length; i++) {
			weights[i]     = random.nextGaussian();
			old_weights[i] = weights[i];
		}
		
		int i = 0;
		while (i < limit) {
			double delta = 0.0;
			weights = estimate(opt, x, y, lambda, prior, weights);
			
			if (weights == null) {
				LogIncoming.e(opt.getClass().getName(), "Invalid weights at iteration: " + i);
				break;
			}
			
			// delta is the L2 distance between successive weight vectors; old_weights is refreshed
			// in the same pass so the next iteration compares against this one.
			for (int j=0; j < weights.length; j++) {
				delta += Math.pow(weights[j]-old_weights[j], 2);			
				old_weights[j] = weights[j];
			}
			delta = Math.sqrt(delta);
			
			if (i%DISPLAY_DELTA == 0 && LogIncoming.SHOW_DEBUG) {
				LogIncoming.d(opt.getClass().getName(), String.format("Iteration: %8d delta: %e", i, delta));
			}
			if (delta < converge) {
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.d(opt.getClass().getName(), String.format("Stopped at iteration: %d delta: %e", i, delta));
				}
				break; // Converged			
			}
			i++;
		}
		
		return weights;
	}
	
	@Override
	public boolean regularised() {
		return true;
	}
	
	private double[] estimate(Optimisation opt, double[][] x, double[] y, double lambda, double[] prior, double[] weights) {
		double[] predictions = opt.values(x, weights);
		double[][] jacobian = opt.jacobian(x, weights);
		
		double[] derivative = new double[weights.length];
		double norm = 0.0;
		for (int i=0; i < weights.length; i++) {
			// prior is read only when lambda is nonzero, so lambda 0 with a null prior works.
			if (lambda != 0) {
				derivative[i] = 2.0*lambda*weights[i]*prior[i];
			}
			for (int j=0; j < x.length; j++) {
				// Gradient of the loss in compute: d_i = 2·lambda·prior_i·w_i − 2·Σ_j (y_j −
				// f_j)·J_ji.
				derivative[i] -= 2.0*(y[j]-predictions[j])*jacobian[j][i];
			}
			norm += Math.pow(derivative[i], 2);
		}
		
		if (Double.isNaN(norm)) {
			LogIncoming.e(opt.getClass().getName(), "Corrupted norm");
			weights = null;
		}
		else { // Backtracking line search
			double[] prop_weights = new double[weights.length];
			double f_curr = compute(opt, x, y, lambda, prior, predictions, weights);
			double beta = armijo[0]; double sigma = armijo[1];
			
			double alpha = 1.0; double ratio = 0;
			int i = 0;
			// Accepts the first alpha = beta^i whose actual decrease exceeds sigma·alpha·‖d‖².
			// With the defaults, 0.5^33 ≈ 1.16e-10 still passes the loop test, so at most 35
			// trials run, down to 0.5^34 ≈ 5.8e-11.
			while (alpha > converge) {
				alpha= Math.pow(beta, i);
				prop_weights = update(weights, prop_weights, alpha, derivative);
				double f_prop = compute(opt, x, y, lambda, prior, opt.values(x, prop_weights), prop_weights);
				ratio = (f_curr-f_prop)/(alpha*norm);
				
				if (Double.isNaN(ratio) || ratio > sigma) {
					break;
				}
				i++;
			}
			
			if (Double.isNaN(ratio)) {
				LogIncoming.e(opt.getClass().getName(), "Corrupted ratio");
				weights = null;
			}
			else {
				// If alpha fell below converge, weights are left unchanged, so optimise sees delta
				// 0 and stops.
				if (alpha >= converge) {
					// Updates in place; optimise still measures the change because old_weights is
					// a separate copy.
					weights = update(weights, weights, alpha, derivative);
				}
			}
		}
		
		return weights;
	}
	
	/**
	 * Loss that matches the gradient in estimate: Σ (y_i − f_i)² + lambda·Σ prior_i·w_i².
	 */
	private double compute(Optimisation opt, double[][] x, double[] y, double lambda, double[] prior, double[] predictions, double[] weights) {
		double f = 0.0;
		for (int i=0; i < x.length; i++) {
			f += Math.pow(y[i]-predictions[i], 2);
		}
		
		if (lambda != 0) {
			for (int i=0; i < weights.length; i++) {
				f += lambda*prior[i]*Math.pow(weights[i], 2);
			}
		}
		return f;
	}
	
	/**
	 * Writes in − alpha·derivative into out, which may be the same array as in.
	 */
	private double[] update(double[] in, double[] out, double alpha, double[] derivative) {
		for (int i=0; i < in.length; i++) {
			out[i] = in[i] - alpha*derivative[i];
		}
		return out;
	}

	@Override
	public boolean isDeterministic() {
		return false;
	}
}
