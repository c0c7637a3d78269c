package com.sytatec.au.recommendation.fw;

/**
 * Implemented by components whose random seed can be fixed for repeatable runs.
 */
public interface Deterministic {
    /**
     * Whether a fixed seed should be used.
     *
     * @return true for a fixed seed, false for a time-based one
     */
    public boolean isDeterministic();
}
