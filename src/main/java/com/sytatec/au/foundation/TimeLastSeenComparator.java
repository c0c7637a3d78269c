/*
 * Orders videos by time last seen, most recent first: 500 sorts before 300, and equal times tie.
 */
package com.sytatec.au.foundation;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

public class TimeLastSeenComparator implements Comparator<UnifiedVideoDescriptor> {

    @Override
    public int compare(UnifiedVideoDescriptor o1, UnifiedVideoDescriptor o2) {
        return (o1.getTimeLastSeen()>o2.getTimeLastSeen()) ? -1 : ((o1.getTimeLastSeen()==o2.getTimeLastSeen()) ? 0 : 1) ;
    }

}
