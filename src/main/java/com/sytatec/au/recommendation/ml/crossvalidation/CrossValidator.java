/*
 * Picks a regularisation lambda from range by K-fold cross-validation. crossValidate splits the
 * rows into count random folds via K_FoldPartition. For every candidate it trains the model on all
 * folds but one and scores the held-out fold with the metric. It keeps the candidate with the
 * lowest summed score, returning it and also storing it in the public lambda field; range and
 * count can be set before the call.
 */
package com.sytatec.au.recommendation.ml.crossvalidation;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.recommendation.fw.Deterministic;
import com.sytatec.au.recommendation.fw.RecommendationUtils;
import com.sytatec.au.recommendation.ml.metric.Metric;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public abstract class CrossValidator implements Deterministic {

    private static final double[] DEFAULT_RANGE = new double[]{1, 2, 10, 20};
    private static final int DEFAULT_COUNT = 5;             //5 fold cross validation
    public static final int NO_REGULARISATION_LAMBDA = 0;

    private Metric metric;                                     //Error metric, e.g. MSE

    public double[] range = DEFAULT_RANGE;
    public int count = DEFAULT_COUNT;
    public double lambda = NO_REGULARISATION_LAMBDA;

    protected CrossValidator(Metric metric) {
        this.metric = metric;
    }

    @Override
    public boolean isDeterministic() {
        return false;
    }

    /**
     * Returns 0 when range is empty or, with several candidates, when there are fewer rows than
     * folds; range[0] when range has one entry; NaN if any fit or evaluation fails.
     */
    public double crossValidate(CrossValidationModel model, double[][] x, double[] y, double[] sigma) {

        // Reset so a result left by a previous call is never returned.
        lambda = NO_REGULARISATION_LAMBDA;

        if ((x.length >= count) && (range.length > 1)) {
            int[][] ids = K_FoldPartition(x.length, count);

            // All folds have the same size, so train holds count-1 folds and test holds one; e.g.
            // 12 rows with count 5 give folds of 2, so 8 training rows, 2 test rows and 2 rows
            // unused.
            double[][] train_x = new double[(count - 1) * ids[0].length][];
            double[] train_y = new double[(count - 1) * ids[0].length];
            double[][] test_x = new double[ids[0].length][];
            double[] test_y = new double[ids[0].length];

            double sum = Double.NaN;
            // e[j] sums the metric for range[j] over all folds.
            double[] e = new double[range.length];

            for (int i = 0; i < count; i++) {

                int k = 0;
                int l = 0;

                for (int j = 0; j < count; j++) {

                    for (int ll = 0; ll < ids[i].length; ll++) {

                        // Fold i is this round's test set; rows of every other fold are copied by
                        // reference into the training arrays.
                        if (i == j) {
                            test_x[l] = x[ids[j][ll]];
                            test_y[l] = y[ids[j][ll]];
                            l++;
                        } else {
                            train_x[k] = x[ids[j][ll]];
                            train_y[k] = y[ids[j][ll]];
                            k++;
                        }

                    }

                }

                for (int j = 0; j < range.length; j++) {

                    sum = Double.NaN;
                    // sum stays NaN when training fails, just as when the metric itself returns
                    // NaN.
                    if (model.train(train_x, train_y, range[j], sigma))
                        sum = metric.evaluate(test_y, model.predict(test_x));

                    if (Double.isNaN(sum)) {
                        LogIncoming.e(model.getClass().getName(),
                                String.format("Evaluation failed - Partition: %d, Evaluated lambda: %f", i, range[j]));
                        // A failure skips the remaining candidates of this fold; the check after
                        // the loop then ends all folds and the result becomes NaN.
                        break;
                    } else {
                        e[j] += sum;
                    }

                    if (LogIncoming.SHOW_DEBUG)
                        LogIncoming.d(model.getClass().getName(),
                                String.format("Partition: %2d, Evaluated lambda: %9.4f, sum(MSE): %9.6f", i, range[j], e[j]));

                }

                if (Double.isNaN(sum))
                    break;

            }

            if (!Double.isNaN(sum)) {

                // The smallest summed score wins, and strict < keeps the earlier candidate on
                // ties; e.g. e = {3.1, 2.4, 2.9, 5.0} with the default range gives lambda 2.
                sum = Double.MAX_VALUE;
                for (int i = 0; i < range.length; i++) {

                    if (e[i] < sum) {
                        lambda = range[i];
                        sum = e[i];
                    }

                }

            } else {
                lambda = Double.NaN;
            }

        } else if (range.length == 1) {
            lambda = range[0];
        }

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(model.getClass().getName(), "Optimal lambda: " + lambda);
        }

        return lambda;

    }

    /**
     * Draws K disjoint folds of floor(size/K) indices without replacement; the size mod K leftover
     * indices fall in no fold. The generator is seeded from RecommendationUtils.seed(this).
     */
    public int[][] K_FoldPartition(int size, int K) {

        List<Integer> ids = new ArrayList<>();
        int[][] partition = new int[K][(int) (size * (1.0 / K))];

        Random rand = new Random(RecommendationUtils.seed(this));

        for (int i = 0; i < size; i++) {
            ids.add(i);
        }

        for (int i = 0; i < K; i++) {

            for (int j = 0; j < partition[i].length; j++) {
                // Removing the drawn index from ids keeps the folds disjoint.
                partition[i][j] = ids.remove(rand.nextInt(ids.size()));
            }

        }

        return partition;

    }

}
