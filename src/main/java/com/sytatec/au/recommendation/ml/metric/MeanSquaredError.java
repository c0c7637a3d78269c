/*
 * Scores one prediction per call and folds each non-NaN result into the running value and count
 * inherited from Metric.
 */
package com.sytatec.au.recommendation.ml.metric;

// Evaluates the mean of the squared differences between the actuals and the prediction
public class MeanSquaredError extends Metric {

    public MeanSquaredError() {
        super();
    }

    @Override
    public double evaluate(double[] actual, double[] prediction) {

        // Empty or mismatched input cannot be compared: NaN, which is kept out of value and count.
        if (actual.length == 0 || actual.length != prediction.length) {
            return Double.NaN;
        }

        double sum = 0;
        for (int i = 0; i < actual.length; i++) {
            double diff = actual[i] - prediction[i];
            sum += diff * diff;
        }
        // Example: actual {1, 3} and prediction {2, 1} give squares 1 and 4, a sum of 5, and an
        // mse of 2.5.
        double mse = sum / actual.length;

        // A NaN inside either array makes mse NaN; it is returned to the caller but not
        // accumulated.
        if (!Double.isNaN(mse)) {
            value += mse;
            count++;
        }

        return mse;

    }

}
