/*
 * Concrete Algorithm whose postProcess hands back the same predictions map untouched and whose
 * needsToTrain always answers true, so ScoringService always builds a train set before scoring.
 */
package com.sytatec.au.foundation.scoring;

import com.sytatec.au.recommendation.ds.VideoMap;

import java.util.List;
import java.util.Map;

public class Bolognese extends Algorithm
{

	private static final String TAG = Bolognese.class.getName();


	public Bolognese(final int nbVideosWatched)
	{
		super(nbVideosWatched);
	}


	@Override
	public Map <String, Double> postProcess(final Map <String, Double> predictions, final List <VideoMap> videos, final double nbWatched)
	{
		// nothing to do
		return predictions;
	}







	public boolean needsToTrain()
	{
		return true;
	}



}
