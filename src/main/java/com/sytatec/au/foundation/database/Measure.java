package com.sytatec.au.foundation.database;

import com.sytatec.au.foundation.tool.LogIncoming;

/**
 * 
 * Measure allows to measure the time spent for making request on database
 * In order to measure, you have to called first start(tag) and then stop().
 * The system will display automatically the time spent in Logcat with the tag define here-above
 * 
 */
public class Measure {
	private static final String TAG = Measure.class.getName();
	private long startTime;
	private long endTime;
	private String tag;
	
	/**
	 * Start the measure
	 * @param tag Tag that allows to identify the action
	 * @return timestamp value for start time
	 */
	public long start(String tag) {
		// One measurement at a time per instance. Calling start again overwrites the tag and the
		// start time.
		this.tag = tag;
		// Wall-clock time, so a clock change between start and stop skews the result.
		startTime = System.currentTimeMillis();
		return startTime;

	}  
	
	/**
	 * Stop the measure and log the performance
	 * @return the time spent in millisecond
	 */
    public long stop()
    {
    	endTime = System.currentTimeMillis();    
  	    if(LogIncoming.SHOW_DEBUG)
	    	LogIncoming.d(TAG, "Measures caching: " + tag + " - " + (endTime - startTime));
    	// The elapsed milliseconds are returned even when debug logging is off.
    	return endTime - startTime;
    }  
}
