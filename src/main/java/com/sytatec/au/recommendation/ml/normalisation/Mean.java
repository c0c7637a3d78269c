package com.sytatec.au.recommendation.ml.normalisation;

public class Mean extends Normaliser {

    private static final Ternary SUM = new Ternary() {
        @Override
        public double apply(double output, double feature, double input) {
            // Column sum; MEAN divides it by the row count to give the mean.
            return (output + feature);
        }
    };

    private static final Ternary SQUARED_DEVIATION = new Ternary() {
        @Override
        public double apply(double output, double feature, double input) {
            // Squared deviation from the mean; STANDARD_DEVIATION turns the total into the
            // population standard deviation.
            return (output + Math.pow(input - feature, 2));
        }
    };

    private static final Binary MEAN = new Binary() {
        @Override
        public double apply(double output, int count) {
            return (output / count);
        }
    };

    private static final Binary STANDARD_DEVIATION = new Binary() {
        @Override
        public double apply(double output, int count) {
            return Math.sqrt(output / count);
        }
    };

    public Mean() {
        // Produces z-scores: subtract the column mean, then divide by the standard deviation.
        super(MEAN, STANDARD_DEVIATION, SUM, SQUARED_DEVIATION);
    }

}
