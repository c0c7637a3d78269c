package com.sytatec.au.recommendation.ml.optimisation;

/**
 * Weight vectors here have one more entry than the columns of x, and entry 0 is the bias.
 */
public abstract class Optimiser {
	/**
	 * Optimise a linear function defined by a weight vector whose first element is the bias weight.
	 * The class can be invoked without inputs for the prior and the regularisation parameter with
	 * {@code null} and 0.0 respectively which indicates not to use the Tikonov prior.
	 * @param opt The function being optimised.
	 * @param x The input data (exc. bias).
	 * @param y The output data.
	 * @param lambda The Tikonov parameter (weight of 0 being uninformative).
	 * @param prior The Tikonov regularisation prior (N+1; accounting for bias weight).
	 * @return The weight vector (the first element being the bias weight). If it was not possible to obtain a solution then null is returned.
	 */
	public abstract double[] optimise(Optimisation opt, double[][] x, double[] y, double lambda, double[] prior);
	
	/**
	 * When true, Regressor.train picks lambda by cross-validation before optimising. Otherwise
	 * lambda stays 0.
	 */
	public abstract boolean regularised();
}
