/*
 * Base for evaluation metrics: evaluate compares actual values with predicted ones, and subclasses
 * may add each result to value and count so that getResult yields their mean.
 */
package com.sytatec.au.recommendation.ml.metric;

import java.util.Map;

public abstract class Metric {

    private static final double DEFAULT_VALUE = 0;
    private static final int DEFAULT_COUNT = 0;

    protected double value = DEFAULT_VALUE;
    protected int count = DEFAULT_COUNT;

    protected Metric() {
        //Empty protected constructor.
    }

    public void initialise() {
        value = DEFAULT_VALUE;
        count = DEFAULT_COUNT;
    }

    public abstract double evaluate(double[] actual, double[] prediction);


    /**
     * Pairs values by key in the prediction map's iteration order; every prediction key must be in
     * actual, or unboxing the null lookup throws.
     */
    public double evaluate(Map<String, Double> actual, Map<String, Double> prediction) {

        double[] x = new double[prediction.size()];
        double[] y = new double[prediction.size()];

        int i = 0;
        for (String user : prediction.keySet()) {
            x[i] = prediction.get(user);
            y[i] = actual.get(user);
            i++;
        }

        return evaluate(y, x);

    }

    /**
     * NaN before any counted evaluation, since 0.0 / 0 is NaN.
     */
    public double getResult() {
        return value / count;
    }

}
