/*
 * Divides each column by its largest absolute value, scaling it into [-1, 1]; nothing is
 * subtracted first.
 */
package com.sytatec.au.recommendation.ml.normalisation;

public class Max extends Normaliser {

    private static final Ternary TERNARY = new Ternary() {
        @Override
        public double apply(double output, double feature, double input) {
            return Math.max(output, Math.abs(feature));
        }
    };

    public Max() {
        super(null, null, null, TERNARY);
    }

}
