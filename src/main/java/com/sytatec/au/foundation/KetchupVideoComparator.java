package com.sytatec.au.foundation;

import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Comparator;

/**
 * Sorts videos by discovery time, most recent first, letting videos whose embargo
 * release has priority move ahead.
 */
public abstract class KetchupVideoComparator implements Comparator<UnifiedVideoDescriptor> {

    protected long mCurrentTimeMs;
    
    /**
     * @param currentTimeMs the current time in milliseconds
     */
    public KetchupVideoComparator(long currentTimeMs) {
    	mCurrentTimeMs = currentTimeMs;
    }

    protected abstract boolean isPriorityForEmbargoRelease(UnifiedVideoDescriptor video);
    
    /**
     * True when leastRecent should move ahead of mostRecent. leastRecent must have embargo
     * priority, and either mostRecent has none or leastRecent's embargo epoch is earlier.
     */
    private boolean checkEmbargoes(UnifiedVideoDescriptor mostRecent, UnifiedVideoDescriptor leastRecent) {
        boolean trumps = false;
        if(isPriorityForEmbargoRelease(leastRecent)) {
        	if(isPriorityForEmbargoRelease(mostRecent)) {
        	    trumps = (leastRecent.getEmbargoEpoch()<mostRecent.getEmbargoEpoch());
        	} else {
        	    trumps = true;
        	}
        }
        return trumps;
    }
    
	/**
	 * A negative result puts v1 first. The newer discovery epoch comes first. When discovery
	 * epochs are equal, embargo priority decides as it does for different epochs, and otherwise
	 * the later embargo epoch comes first. Example: if v1 was discovered at 100
	 * and v2 at 200, the result is 1, unless v1 has embargo priority and v2 does not.
	 */
	@Override
	public int compare(UnifiedVideoDescriptor v1, UnifiedVideoDescriptor v2) {
		long video1DiscoveredEpoch = v1.getDiscoveredEpoch();
		long video2DiscoveredEpoch = v2.getDiscoveredEpoch();
		if(video1DiscoveredEpoch==video2DiscoveredEpoch) {
		    if(checkEmbargoes(v1, v2)) {
		    	return 1;
		    } else if(checkEmbargoes(v2, v1)) {
		    	return -1;
		    }
		    long v1embargo = v1.getEmbargoEpoch();
		    long v2embargo = v2.getEmbargoEpoch();
		    if(v1embargo==v2embargo) {
		    	return 0;
		    } else {
		        return (v1embargo < v2embargo) ? 1 : -1;
		    }
		} else {
		    int returnVal = -5000;
		    if(video1DiscoveredEpoch < video2DiscoveredEpoch) {
		    	returnVal = 1;
		    	if(checkEmbargoes(v2, v1)) {
		        	returnVal = -1;
		        }
		    } else {
		    	returnVal = -1;
		    	if(checkEmbargoes(v1, v2)) {
		    		returnVal = 1;
		    	}
		    }
		    return returnVal;
		}
	}

}
