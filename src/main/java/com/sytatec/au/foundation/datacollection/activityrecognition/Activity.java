/*
 * Holds an integer activity type together with its confidence value in two public fields.
 */
package com.sytatec.au.foundation.datacollection.activityrecognition;

public class Activity {
	public int type;
	public int confidence;
	
	public Activity(int type, int confidence) {
		this.type = type;
		this.confidence = confidence;
	}
}
