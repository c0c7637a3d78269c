/*
 * Scales each column of non-negative values by its sum, so the column then totals 1; a negative
 * value is logged and yields NaN, which makes initialise or normalise fail.
 */
package com.sytatec.au.recommendation.ml.normalisation;

import com.sytatec.au.foundation.tool.LogIncoming;

public class Sum extends Normaliser {

    private static final Ternary TERNARY = new Ternary() {
        @Override
        public double apply(double output, double feature, double input) {
            if (feature >= 0) {
                return (output + feature);
            } else {
                LogIncoming.e(Sum.class.getName(), "Negative feature: " + feature);
                return Double.NaN;
            }
        }
    };

    public Sum() {
        super(null, null, null, TERNARY);
    }

}
