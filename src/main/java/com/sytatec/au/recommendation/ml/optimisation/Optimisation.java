package com.sytatec.au.recommendation.ml.optimisation;

/**
 * The function being fitted. Jacobian rows are samples and columns are weights, with column 0 for
 * the bias.
 */
public interface Optimisation {
	/**
	 * Compute the values of the function at x with given weights.
	 * @param x The input data (exc. bias).
	 * @param weights The weights.
	 * @return The array of values.
	 */
	double[] values(double[][] x, double[] weights);
	
	/**
	 * Compute the Jacobian matrix at x with given weights.
	 * @param x The input data (exc. bias).
	 * @param weights The weights.
	 * @return The Jacobian matrix.
	 */
	double[][] jacobian(double[][] x, double[] weights);
}
