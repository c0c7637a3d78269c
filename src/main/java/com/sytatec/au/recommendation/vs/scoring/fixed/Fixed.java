/*
 * Gives every video the same public, settable score, ignoring the user and all features; training
 * always succeeds without doing anything, and preset weights are always refused.
 */
package com.sytatec.au.recommendation.vs.scoring.fixed;

import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;
import com.sytatec.au.recommendation.vs.scoring.Scorer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scorer that naively assigns a fixed score to all videos.
 */
public class Fixed extends Scorer{
	
	private static final double DEFAULT_VALUE = 604800;
	public double value = DEFAULT_VALUE;

	@Override
	public boolean train(User user, List<VideoMap> videos) {
		return true;
	}


	@Override
	public Map<String, Double> predict(User user, List<VideoMap> videos) {
		Map<String, Double> predictions = new HashMap<>();
		for (VideoMap video : videos) {
			// Entries are keyed by video id, so videos sharing an id yield one entry.
			predictions.put(video.getString(VideoMap.Key.VID_ID), value);
		}
		return predictions;
	}

	@Override
	protected VideoMap.Key[] requiredKeys() {
		// Null makes validateKeys skip this check, so only the feature and outcome keys are
		// validated.
		return null;
	}

	@Override
	public boolean loadWeights(Map<String, Double> featureWeights,
			Map<String, Map<String, Double>> dummyWeights) {
		// Returning false makes loadPresets report failure even after it has adopted the policy's
		// features.
		return false;
	}
}
