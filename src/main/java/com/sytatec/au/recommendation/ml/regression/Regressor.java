/*
 * Base for regression models that are their own Optimisation target. The three-argument train asks
 * the validator for lambda when the optimiser is regularised, otherwise using 0. It then calls the
 * four-argument train, which hands this model to the optimiser and stores the returned weights.
 * The defaults are TikhonovLeastSquares and SquaredError.
 */
package com.sytatec.au.recommendation.ml.regression;

import com.sytatec.au.recommendation.ml.crossvalidation.CrossValidationModel;
import com.sytatec.au.recommendation.ml.crossvalidation.CrossValidator;
import com.sytatec.au.recommendation.ml.crossvalidation.SquaredError;
import com.sytatec.au.recommendation.ml.optimisation.Optimisation;
import com.sytatec.au.recommendation.ml.optimisation.Optimiser;
import com.sytatec.au.recommendation.ml.optimisation.TikhonovLeastSquares;

public abstract class Regressor implements CrossValidationModel, Optimisation {
	private static final CrossValidator DEFAULT_VALIDATOR = null;
	private static final Optimiser      DEFAULT_OPTIMISER = null;
	private static final double[]       DEFAULT_WEIGHTS   = null;
	
	/**
	 * Null until a train call succeeds; subclasses read it in predict.
	 */
	protected double[]       weights   = DEFAULT_WEIGHTS;
	public    Optimiser      optimiser = new TikhonovLeastSquares();
	public    CrossValidator validator = new SquaredError();
	
	@Override
	public abstract double[] predict(double[][] x);
	
	public boolean train(double[][] x, double[] y, double[] prior) {
		boolean success = false;
		double  lambda  = 0.0;
		if (optimiser.regularised()) {
			lambda = validator.crossValidate(this, x, y, prior);
		}
		// A NaN lambda from cross validation counts as failure: returns false and leaves weights
		// as they were.
		if (!Double.isNaN(lambda)) {
			success = train(x, y, lambda, prior);
		}
		return success;
	}
	
	@Override
	public boolean train(double[][] x, double[] y, double lambda, double[] prior) {
		// A null result from the optimiser overwrites any earlier weights.
		weights = optimiser.optimise(this, x, y, lambda, prior);
		return weights != null;
	}
	
	public void setWeights(double[] newW) {
		weights = newW;
	}
}
