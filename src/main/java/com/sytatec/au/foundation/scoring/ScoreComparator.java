package com.sytatec.au.foundation.scoring;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

public class ScoreComparator implements Comparator<UnifiedVideoDescriptor> {
    @Override
    public int compare(UnifiedVideoDescriptor lhs, UnifiedVideoDescriptor rhs)
    {
        // Sorts by descending score. The difference is scaled by 100 and truncated, so scores
        // closer than 0.01 compare as equal, e.g. 0.756 against 0.75 gives 0.
        return (int)(100.0 * (rhs.getScoreBolognese() - lhs.getScoreBolognese()));
    }
}
