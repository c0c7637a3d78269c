/*
 * Orders video descriptors by Bolognese score, highest first, by swapping the arguments to
 * Double.compare; equal scores compare as 0.
 */
package com.sytatec.au.foundation.scoring;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

public class ScoreComparator implements Comparator<UnifiedVideoDescriptor> {
    @Override
    public int compare(UnifiedVideoDescriptor lhs, UnifiedVideoDescriptor rhs)
    {
        // Sorts by descending score.
        return Double.compare(rhs.getScoreBolognese(), lhs.getScoreBolognese());
    }
}
