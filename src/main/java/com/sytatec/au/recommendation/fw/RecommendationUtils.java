package com.sytatec.au.recommendation.fw;

public class RecommendationUtils {

    /**
     * Returns a fixed seed in deterministic mode, a time-based one otherwise.
     *
     * @return seed
     */
    public static long seed(Deterministic deterministic) {
        // Deterministic mode always returns seed 1. Otherwise the seed changes between calls.
        if (deterministic.isDeterministic()) {
            return 1;
        } else {
            return System.currentTimeMillis() - System.nanoTime();
        }
    }

}
