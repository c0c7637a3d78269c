/*
 * Cross-validator that scores each candidate lambda by mean squared error.
 */
package com.sytatec.au.recommendation.ml.crossvalidation;

import com.sytatec.au.recommendation.ml.metric.MeanSquaredError;

public class SquaredError extends CrossValidator {

    public SquaredError() { super(new MeanSquaredError()); }
}
