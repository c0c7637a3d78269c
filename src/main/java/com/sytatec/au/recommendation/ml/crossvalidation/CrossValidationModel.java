/*
 * Model contract used by cross-validation: train with one lambda and sigma, then predict rows.
 */
package com.sytatec.au.recommendation.ml.crossvalidation;

public interface CrossValidationModel {

    public boolean train(double[][] x, double[] y, double optimal_lambda, final double[] optimal_sigma);

    public double[] predict(double[][] data);


}
