/*
 * Linear-model helpers: a bias-plus-weights score, the logistic function, and the logistic's slope
 * with respect to one weight.
 */
package com.sytatec.au.recommendation.ml;

public class IncomingMath {
    public static double innerProduct(double[] feature, double[] weights) {
        // weights[0] is the bias, and weights must hold feature.length + 1 entries; feature {2}
        // with weights {1, 3} scores 7.
        double score = weights[0];
        for (int i = 0; i<feature.length; i++) {
            score += weights[i+1]*feature[i];
        }
        return score;
    }

    public static double logistic(double val) {
        return logistic(val, 1);
    }

    public static double logistic(double val, double scale) {
        return 1/(1+Math.exp(-scale*val));
    }

    public static double logisticDerivative(double[] feature, double[] weights, int index) {
        double value = (index == 0) ? 1 : feature[index-1];
        double score = -innerProduct(feature, weights);
        value *= Math.exp(score);
        value/=Math.pow(1+Math.exp(score),2);
        return value;
    }
}
