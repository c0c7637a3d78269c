/*
 * Scores a ranking by normalised discounted cumulative gain. Items are ordered by predicted value,
 * their actual values are discounted by rank, and the total is divided by that of the ideal order.
 * Finite scores are added to the inherited running mean.
 */
package com.sytatec.au.recommendation.ml.metric;

import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Arrays;
import java.util.Comparator;

// Evaluates NDCG for the prediction
public class NormalisedDiscountedCumulativeGain extends Metric {

    @Override
    public double evaluate(double[] actual, double[] prediction) {

        // Positions sorted by descending prediction: predict holds the actual values (gains) in
        // that order, and ideal holds them in the best possible order (by descending actual).
        ArrayIndexComparator comparator = new ArrayIndexComparator(prediction);
        Integer[] indexes = comparator.createIndexArray();
        Arrays.sort(indexes, comparator);
        // Sized from the prediction comparator, so actual must be exactly as long as prediction.
        Integer[] best = comparator.createIndexArray();
        Arrays.sort(best, new ArrayIndexComparator(actual));

        double[] ideal = new double[actual.length];
        double[] predict = new double[prediction.length];

        for (int i = 0; i < indexes.length; i++) {
            ideal[i] = actual[best[i]];
            predict[i] = actual[indexes[i]];
        }

        double dcg = computeDCG(predict);
        double idcg = computeDCG(ideal);
        // idcg is 0 when, for example, all actuals are 0; the resulting NaN (0/0) is logged and
        // left out of the running mean.
        double ndcg = dcg / idcg;

        if (Double.isNaN(ndcg)) {
            LogIncoming.e(getClass().getName(),
                    "actuals size: " + actual.length + " - prediction size: " + prediction.length + " - dcg: " + dcg + " - idcg: " + idcg);
        } else {
            value += ndcg;
            count++;
        }

        return ndcg;

    }

    /**
     * The gain at rank 0 is not discounted and the gain at rank i is divided by log2(i + 1); e.g.
     * {3, 2, 1} gives 3 + 2/1 + 1/1.585 ≈ 5.631. The list must not be empty.
     */
    private double computeDCG(double[] list) {

        double dcg = list[0];

        for (int i = 1; i < list.length; ++i) {
            double rel = list[i];
            double log = Math.log(i + 1) / Math.log(2);
            dcg += rel / log;
        }

        return dcg;

    }

    /**
     * Orders indexes by descending value in the array.
     */
    public class ArrayIndexComparator implements Comparator<Integer>
    {
        private final double[] array;

        public ArrayIndexComparator(double[] array)
        {
            this.array = array;
        }

        public Integer[] createIndexArray()
        {
            Integer[] indexes = new Integer[array.length];
            for (int i = 0; i < array.length; i++)
            {
                indexes[i] = i;
            }
            return indexes;
        }

        @Override
        public int compare(Integer index1, Integer index2)
        {
            // The signum of the difference yields -1, 0 or 1 with no int overflow; ties compare
            // equal, and the stable object sort keeps them in index order.
            return (int) Math.signum(array[index2] - array[index1]);
        }
    }

}
