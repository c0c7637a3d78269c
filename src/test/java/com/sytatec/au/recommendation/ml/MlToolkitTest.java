/*
 * Checks the recommendation maths on small hand-worked data: two optimisers fitting a line, the
 * choice of lambda by cross-validation, the normalisers, mean squared error and NDCG, time decays,
 * outcome scores read from a VideoMap, and the IncomingMath helpers. Each test builds its own
 * objects, and the shared X and Y points are never modified.
 */
package com.sytatec.au.recommendation.ml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sytatec.au.recommendation.ds.VideoMap;
import com.sytatec.au.recommendation.ml.metric.MeanSquaredError;
import com.sytatec.au.recommendation.ml.metric.NormalisedDiscountedCumulativeGain;
import com.sytatec.au.recommendation.ml.normalisation.Max;
import com.sytatec.au.recommendation.ml.normalisation.Mean;
import com.sytatec.au.recommendation.ml.normalisation.Sum;
import com.sytatec.au.recommendation.ml.optimisation.GradientDescent;
import com.sytatec.au.recommendation.ml.optimisation.TikhonovLeastSquares;
import com.sytatec.au.recommendation.ml.regression.Linear;
import com.sytatec.au.recommendation.vs.decay.Step;
import com.sytatec.au.recommendation.vs.outcome.PercentageWatched;
import com.sytatec.au.recommendation.vs.outcome.SharedLikedDeletedPercentageWatched;
import com.sytatec.au.recommendation.vs.outcome.TimeWatched;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** The ML toolkit's public calls on small data. */
@RunWith(RobolectricTestRunner.class)
public class MlToolkitTest {

    /**
     * Three points on y = 1 + 2x (0→1, 1→3, 2→5), so an unpenalised fit returns intercept 1 and
     * slope 2 exactly.
     */
    private static final double[][] X = {{0}, {1}, {2}};
    private static final double[] Y = {1, 3, 5};

    @Test
    public void optimisersFitALine() {
        Linear line = new Linear();
        assertArrayEquals(new double[]{1, 2}, new TikhonovLeastSquares().optimise(line, X, Y, 0, null), 1e-9);
        assertArrayEquals(new double[]{1, 2}, new GradientDescent().optimise(line, X, Y, 0, null), 1e-4);
        // A ridge penalty shrinks the slope.
        double[] ridge = new TikhonovLeastSquares().optimise(line, X, Y, 1, new double[]{1, 1});
        assertTrue(ridge[1] < 2);
        // With lambda 1 and the same prior, both optimisers must agree to 1e-4, so a change to
        // either one's penalty term shows here.
        assertArrayEquals(ridge, new GradientDescent().optimise(line, X, Y, 1, new double[]{1, 1}), 1e-4);
    }

    @Test
    public void crossValidatorChoosesTheLambdaWithLeastSquaredError() {
        double[][] x = new double[10][];
        double[] y = new double[10];
        for (int i = 0; i < 10; i++) {
            x[i] = new double[]{i};
            y[i] = 1 + 2 * i;
        }
        Linear line = new Linear();
        // Candidate lambdas: the ten rows lie exactly on a line, so the weaker penalty, 0.001,
        // gives the least held-out squared error.
        line.validator.range = new double[]{1000, 0.001};
        double[] prior = {1, 1};
        assertEquals(0.001, line.validator.crossValidate(line, x, y, prior), 0);
        // Fewer rows than folds: no regularisation.
        assertEquals(0, line.validator.crossValidate(line, X, Y, prior), 0);
        assertTrue(line.train(x, y, prior));
        // 1 + 2x gives 0.99 at -0.005 and 1 at 0, yet 1 is expected at 4 where the line gives 9,
        // so outputs above 1 are expected to come out as 1.
        assertArrayEquals(new double[]{0.99, 1, 1}, line.predict(new double[][]{{-0.005}, {0}, {4}}), 1e-3);
    }

    @Test
    public void normalisersScaleColumns() {
        double[][] x = {{1, -2}, {3, 4}};
        assertTrue(new Max().normalise(x));
        // Each column is divided by its largest absolute value: 1 by 3 in the first column, and -2
        // by 4 in the second, whose largest magnitude is |4|.
        assertArrayEquals(new double[]{1 / 3.0, -0.5}, x[0], 1e-12);

        double[] y = {1, 3};
        assertTrue(new Mean().normalise(y));
        // The values come out as their offsets from the mean 2.
        assertArrayEquals(new double[]{-1, 1}, y, 1e-12);

        y = new double[]{1, 3};
        assertTrue(new Sum().normalise(y));
        assertArrayEquals(new double[]{0.25, 0.75}, y, 1e-12);
        y = new double[]{1, -3};
        // A negative entry makes Sum return false and leave the array as it was.
        assertFalse(new Sum().normalise(y));
        assertArrayEquals(new double[]{1, -3}, y, 0);

        // Statistics kept by initialise are applied to later data by update.
        Max max = new Max();
        assertTrue(max.initialise(new double[][]{{2, 10}}));
        double[][] later = {{1, 5}};
        assertTrue(max.update(later));
        // initialise kept the column maxima 2 and 10, and update divides 1 and 5 by them, giving
        // 0.5 each.
        assertArrayEquals(new double[]{0.5, 0.5}, later[0], 1e-12);
    }

    @Test
    public void meanSquaredError() {
        MeanSquaredError mse = new MeanSquaredError();
        // The squared errors 0, 0 and 4 average to 4/3.
        assertEquals(4 / 3.0, mse.evaluate(new double[]{1, 2, 3}, new double[]{1, 2, 5}), 1e-12);
        // Map form: pairs by the predictions' keys, ignoring actuals that have no prediction.
        Map<String, Double> actual = new HashMap<>();
        actual.put("a", 1.0);
        actual.put("b", 2.0);
        actual.put("c", 9.0);
        Map<String, Double> prediction = new HashMap<>();
        prediction.put("a", 1.0);
        prediction.put("b", 4.0);
        // Only a and b are scored: their errors 0 and 4 average to 2, and c is ignored.
        assertEquals(2.0, mse.evaluate(actual, prediction), 1e-12);
        assertEquals((4 / 3.0 + 2.0) / 2, mse.getResult(), 1e-12);
    }

    @Test
    public void ndcgRanksActualsByPrediction() {
        NormalisedDiscountedCumulativeGain ndcg = new NormalisedDiscountedCumulativeGain();
        // Sorting by prediction gives the actuals 2, 0, 3, and r1 + sum of ri/log2(i) gives 2 + 0
        // + 3/log2 3 = 3.893; the ideal order 3, 2, 0 gives 5, and 3.893/5 = 0.7786.
        assertEquals(0.7786, ndcg.evaluate(new double[]{3, 2, 0}, new double[]{.1, .9, .5}), 1e-4);
        assertEquals(1.0, ndcg.evaluate(new double[]{1, 0}, new double[]{10, 10}), 1e-12);
        assertEquals(1.0, ndcg.evaluate(new double[]{0, 2, 1}, new double[]{.2, .8, .5}), 1e-12);
        // All-zero actuals give an ideal gain of 0, so the 0/0 ratio is NaN.
        assertTrue(Double.isNaN(ndcg.evaluate(new double[]{0, 0}, new double[]{1, 2})));
    }

    @Test
    public void decays() {
        assertEquals(1 / Math.pow(1.3125, 3), new com.sytatec.au.recommendation.vs.decay.Linear().compute(0, 5 * 86400), 1e-12);
        assertEquals(1.0, new Step().compute(10, 9), 0);
        // Step gives 1 while the second argument is below the first, and 0 once it reaches the
        // first.
        assertEquals(0.0, new Step().compute(10, 10), 0);
    }

    @Test
    public void outcomes() {
        VideoMap v = new VideoMap();
        v.put(VideoMap.Key.VID_PERCENTAGE_WATCHED, 0.5);
        v.put(VideoMap.Key.VID_DURATION, 120.0);
        v.put(VideoMap.Key.VID_DURATION_WATCHED, 60.0);
        v.put(VideoMap.Key.VID_FIRST_REC_PUBLISHED, 100L);
        v.put(VideoMap.Key.VID_TIME_LAST_SEEN, 400L);
        assertEquals(0.5, new PercentageWatched().compute(null, v), 0);
        // 300 is VID_TIME_LAST_SEEN 400 minus VID_FIRST_REC_PUBLISHED 100.
        assertEquals(300, new TimeWatched().compute(null, v), 0);
        SharedLikedDeletedPercentageWatched liked = new SharedLikedDeletedPercentageWatched();
        assertEquals(0.7, liked.compute(null, v), 1e-12); // watched over 30 s: +0.2
        v.put(VideoMap.Key.VID_HAS_SHARED, true);
        assertEquals(1.0, liked.compute(null, v), 0); // +0.7, capped
        v.put(VideoMap.Key.VID_BINNED, true);
        // A binned video scores 0 even though sharing would otherwise take it to the cap of 1.
        assertEquals(0.0, liked.compute(null, v), 0);
    }

    @Test
    public void incomingMath() {
        // The longer array leads with an intercept: 1 + 2·0.5 + 3·2 = 8.
        assertEquals(8, IncomingMath.innerProduct(new double[]{2, 3}, new double[]{1, 0.5, 2}), 0);
        assertEquals(0.5, IncomingMath.logistic(0), 0);
        assertEquals(0.25, IncomingMath.logisticDerivative(new double[]{2}, new double[]{0, 0}, 0), 1e-12);
        // With all-zero parameters the logistic is 0.5 and its slope is 0.5·0.5 = 0.25; index 0
        // multiplies that by the implicit 1 and index 1 by the feature 2, giving 0.5.
        assertEquals(0.5, IncomingMath.logisticDerivative(new double[]{2}, new double[]{0, 0}, 1), 1e-12);
    }
}
