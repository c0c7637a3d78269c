package com.sytatec.au.recommendation.ml.normalisation;

public class Mean extends Normaliser {

    private static final Ternary TERNARY_1 = new Ternary() {
        @Override
        public double apply(double output, double feature, double input) {
            // Column sum; BINARY_1 divides it by the row count to give the mean.
            return (output + feature);
        }
    };

    private static final Ternary TERNARY_2 = new Ternary() {
        @Override
        public double apply(double output, double feature, double input) {
            // Squared deviation from the mean; BINARY_2 turns the total into the population
            // standard deviation.
            return (output + Math.pow(input - feature, 2));
        }
    };

    private static final Binary BINARY_1 = new Binary() {
        @Override
        public double apply(double output, int count) {
            return (output / count);
        }
    };

    private static final Binary BINARY_2 = new Binary() {
        @Override
        public double apply(double output, int count) {
            return Math.sqrt(output / count);
        }
    };

    public Mean() {
        // Produces z-scores: subtract the column mean, then divide by the standard deviation.
        super(BINARY_1, BINARY_2, TERNARY_1, TERNARY_2);
    }

}
