/*
 * Defines the shared scoring flow for recommendation algorithms. scoreVideos asks the private
 * predict step for a score per video id and logs each score, while subclasses supply postProcess.
 * predict builds a fresh Learning scorer, tries cold-start presets, retrains on the train set when
 * one is given, and falls back to the presets when training is skipped or fails. A null result
 * means neither a trained model nor presets were available.
 */
package com.sytatec.au.foundation.scoring;

import com.sytatec.au.foundation.database.Measure;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;
import com.sytatec.au.recommendation.vs.scoring.Scorer;
import com.sytatec.au.recommendation.vs.scoring.learning.Learning;

import java.util.List;
import java.util.Map;

public abstract class Algorithm
{

	private static final String TAG = Algorithm.class.getName();


	/**
	 * Hook for subclass-specific adjustment of a prediction map; scoreVideos does not call it.
	 */
	public abstract Map <String, Double> postProcess(Map <String, Double> predictions, List <VideoMap> videos, double nbWatched);



	protected final int nbVideosWatched;


	public Algorithm(int nbVideosWatched)
	{
		this.nbVideosWatched = nbVideosWatched;
	}


	/**
	 * Returns the map from predict, or null when no model could be used, so callers must handle
	 * null.
	 */
	public Map <String, Double> scoreVideos(final User user, final List <VideoMap> trainSet, final List <VideoMap> videosToScore)
	{

		Measure measure = new Measure();
		measure.start(TAG);

		LogIncoming.d(TAG, "current size :" + (trainSet != null ? trainSet.size() : " not instantiated"));

		final Map <String, Double> scores = predict(user, trainSet, videosToScore);

		// can be null if error in the training
		if (scores != null)
		{
			for (final VideoMap video : videosToScore)
			{
				final String videoId = video.getString(VideoMap.Key.VID_ID);
				// Writes back each video's current value, so existing scores stay as they are; an
				// id that predict left out ends up as a key holding get's result for it.
				scores.put(videoId, scores.get(videoId));
				LogIncoming.i(TAG, "score for " + videoId + " is:  " + scores.get(videoId));
			}
		}

		return scores;
	}







	private Map <String, Double> predict(User user, List <VideoMap> trainSet, List <VideoMap> videosToScore)
	{

		boolean hasTrained = false;
		boolean coldStart = false;
		if (LogIncoming.SHOW_DEBUG) { LogIncoming.d(TAG, "Training with Learning set size:" + (trainSet != null ? trainSet.size() : " not instantiated")); }

		// A new scorer is created on every call, so no model state carries over between calls or
		// batches.
		Scorer learning = new Learning();

		// try the cold start model first
		coldStart = learning.loadPresets();

		// retrain the model with the trainset, if there is one
		if (trainSet != null && !trainSet.isEmpty())
		{
			hasTrained = learning.train(user, trainSet);
			if (!hasTrained)
			{
				if (LogIncoming.SHOW_DEBUG) { LogIncoming.e(TAG, "algorithm.train failed"); }
			}
		}

		// if model is not trained, loadpresets (again needed to reset to coldstart configuration)
		if (!hasTrained)
		{
			// With a null or empty train set this is the second loadPresets call, and its result
			// alone decides coldStart.
			coldStart = learning.loadPresets();
		}

		// Prediction needs a trained model or loaded presets.
		if (!coldStart && !hasTrained)
		{
			LogIncoming.w(TAG, "Model not trained and no cold start model, can't predict");
			return null;
		}


		if (LogIncoming.SHOW_DEBUG) { LogIncoming.d(TAG, "Algorithm " + " trained"); }


		// predict
		if (LogIncoming.SHOW_DEBUG) { LogIncoming.d(TAG, "Videos to score size:" + videosToScore.size()); }
		return learning.predict(user, videosToScore);
	}



	/**
	 * get(int) and get(String) both fall back to ALFREDO when nothing matches; names must match
	 * exactly, so "Bolognese" with a capital B resolves to ALFREDO, while get(-1) returns
	 * _UNKNOWN.
	 */
	public enum AlgoResult
	{
		// warn must be unique
		ALFREDO(100, "alfredo", "Score Alfredo"), BOLOGNESE(200, "bolognese", "Score Bolognese"), _UNKNOWN(-1, "Unknown", "Score Bolognese");

		final int id;
		final String name;
		final String sqlColumnName;

		private AlgoResult(final int id, final String name, String sqlColumnName)
		{
			this.id = id;
			this.name = name;
			this.sqlColumnName = sqlColumnName;
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getSqlColumnName()
		{
			return sqlColumnName;
		}

		public static AlgoResult get(int id)
		{
			for (AlgoResult k : values())
				if (k.id == id) return k;
			return ALFREDO;
		}
		public static AlgoResult get(String name)
		{
			if (name != null)
			{
				for (AlgoResult k : values())
					if (k.name.equals(name)) return k;
			}
			return ALFREDO;
		}

	}
}
