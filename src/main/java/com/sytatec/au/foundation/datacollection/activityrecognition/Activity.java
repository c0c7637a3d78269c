package com.sytatec.au.foundation.datacollection.activityrecognition;

public class Activity {
	public int type;
	public int confidence;
	
	/**
	 * The name argument is stored as the type code.
	 */
	public Activity(int name, int confidence) {
		this.type = name;
		this.confidence = confidence;
	}
}
