package com.sytatec.au.recommendation.vs.scoring.learning;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;
import com.sytatec.au.recommendation.ml.regression.Linear;
import com.sytatec.au.recommendation.ml.regression.Regressor;
import com.sytatec.au.recommendation.vs.scoring.Scorer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Learning extends Scorer {

	private final static String TAG = Scorer.class.getName();
	/**
	 * One per instance, so weights set by train or loadWeights stay with this scorer.
	 */
	private Regressor regressor;

	public Learning() {
		regressor = new Linear();
	}

	@Override
	public boolean train(final User user, final List<VideoMap> videos) {
		double[][] x = generateInputs(user, videos, true, false);
		double[] y = generateOutputs(user, videos); 
		double[] prior = generatePrior(x);
		final boolean success = regressor.train(x, y, prior);

		LogIncoming.i(TAG, "Should call saveModelParams");
		return success;
	}

	@Override
	public Map<String, Double> predict(final User user, final List<VideoMap> videos) {
		Map<String, Double> predictions = new HashMap<String, Double>();
		// Without a trained layout (catFeats), the preset (cold start) dummies give the layout.
		double[][] x = generateInputs(user, videos, false, catFeats == null);
		double [] scores = regressor.predict(x);
		// Scores are matched to videos by position, so the regressor must return one score per row
		// of x, in list order. If two videos share a VID_ID, the later score overwrites the
		// earlier one.
		for(int i=0; i<videos.size(); i++)
		{
			predictions.put(videos.get(i).getString(VideoMap.Key.VID_ID), scores[i]);
		}
		return predictions;
	}

	@Override
	protected VideoMap.Key[] requiredKeys() {
		return null;
	}

	@Override
	public boolean loadWeights(Map<String, Double> featWeights, Map<String, Map<String,Double>> indFeatMap) {

		// Weight order: the bias (0) first, then feature weights, in featWeights iteration order (the
		// same order used for the numeric features of this.features, which keeps the indicator
		// features after them), then each indicator feature's weights in map iteration order. The
		// trained layout is dropped, so predict uses the preset dummies.
		catFeats = null;
		ArrayList<Double> weights = new ArrayList<Double>();
		if(featWeights  != null && !featWeights.isEmpty())
		{
			List<VideoMap.Key> keys = new ArrayList<VideoMap.Key>(Arrays.asList(VideoMap.Key.fromStringArray(featWeights.keySet().toArray(new String[featWeights.keySet().size()]))));
			for(VideoMap.Key key: this.features)
				if(indicatorKeys.contains(key)) keys.add(key);
			this.features = keys.toArray(new VideoMap.Key[keys.size()]);
			weights.addAll(featWeights.values());
		}

		if(indFeatMap != null && !indFeatMap.isEmpty() )
		{
			for(String indicatorFeat: indFeatMap.keySet())
				weights.addAll(indFeatMap.get(indicatorFeat).values());
		}

		double[] primWeights = new double[weights.size()+1];
		for(int i=0; i<weights.size(); i++)
			primWeights[i+1] = weights.get(i);

		regressor.setWeights(primWeights);
		
		if(LogIncoming.SHOW_DEBUG)
		{
			LogIncoming.d(TAG, "Setting weights to ");
			for(double w: primWeights)
				LogIncoming.d(TAG, " "+w);
		}
		// Returns false when both maps are null or empty. The regressor has still been given a
		// bias-only weight array by then.
		return weights.size() > 0;
	}    
}
