package com.sytatec.au.recommendation.vs.scoring;

import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;
import com.sytatec.au.recommendation.ml.normalisation.Max;
import com.sytatec.au.recommendation.ml.normalisation.Normaliser;
import com.sytatec.au.recommendation.vs.outcome.Outcome;
import com.sytatec.au.recommendation.vs.outcome.PercentageWatched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for scorers: builds the input matrix, outputs and priors from videos, and leaves train,
 * predict, requiredKeys and loadWeights to subclasses.
 */
public abstract class Scorer {
	
	private static final String TAG = Scorer.class.getName();
	
	private static final Normaliser DEFAULT_NORMALISER = new Max();
	
	private static final Outcome DEFAULT_OUTCOME = new PercentageWatched();

	private static final String[] DEFAULT_NAMES = null;
	private static final VideoMap.Key[] DEFAULT_VIDEO_KEYS = null;
	
	/**
	 * Null until generateInputs runs with initialise or isPresetUser set, which generateInputs
	 * needs before it can build a matrix.
	 */
	protected Map<String, Set<String>> catFeats = null;
	
	protected VideoMap.Key[] features = new VideoMap.Key[]{VideoMap.Key.VID_CHANNEL,
																VideoMap.Key.VID_AUTHOR};
	
	private Normaliser normaliser = DEFAULT_NORMALISER;
	private Outcome outcome = DEFAULT_OUTCOME;
	
	/**
	 * Returns the videos that fail validation and leaves the given list untouched. Checks run in
	 * order (model features, subclass keys, outcome keys), and only the first failing reason is
	 * logged.
	 */
	public List<VideoMap> validateVideos(User user, List<VideoMap> videos, Map<VideoMap.Key, Integer> arrayKeyLengths) {
		List<VideoMap> remove = new ArrayList<>();
		for (VideoMap video : videos) {
			String reason = null;
			reason = validateKeys(video, features, arrayKeyLengths);
			if (reason == null) reason = validateKeys(video, requiredKeys(), arrayKeyLengths);
			if (reason == null) reason = validateKeys(video, outcome.requiredKeys(), arrayKeyLengths);
			if (reason != null) {
				LogIncoming.d(TAG, "Removing: " + video.getString(VideoMap.Key.VID_ID) + " - " + reason);
				remove.add(video);
			}
		}
		return remove;
	}

	/**
	 * Keyed by video id, so a later video with the same id replaces an earlier one. Returns null
	 * when the outputs cannot be normalised.
	 */
	public Map<String,Double> generateActuals(User user, List<VideoMap> videos) {
		Map<String, Double> actuals = new HashMap<>();
		double[] outputs = generateOutputs(user, videos);
		if (outputs == null) return null;
		//only assuming aggregate model. For per-user model, user id would need to be included here by adding field or extending this class.
		for (int i=0 ; i < videos.size() ; i++) {
			actuals.put(videos.get(i).getString(VideoMap.Key.VID_ID), outputs[i]);
		}
		return actuals;
	}

	//only logs the given weights
	public void saveModelParams(HashMap<String, Double> featureWeights, String userID) {
		LogIncoming.d(TAG, "saveModelParams called");
		for(String featName: featureWeights.keySet()){
			LogIncoming.d(TAG, "feature name " + featName + " and weight " + featureWeights.get(featName));
		}
	}
	
	public abstract boolean train(User user, List<VideoMap> videos) ;
	public abstract Map<String,Double> predict(User user, List<VideoMap> videos);

	

	//apply normaliser
	protected double[][] generateInputs(User user, List<VideoMap> videos, boolean initialise, boolean isPresetUser) {
		double[][] x;
		if(initialise){
			//when starting to train with a fresh set of videos, build the list of all possible
			//values for each categorical features by looping through the training set of viewed videos
			catFeats = buildCatFeatVals(videos);
			//check catFeats
			for(String catFeatVal : catFeats.keySet()){
				LogIncoming.i(TAG, "Dummy variable name: " + catFeatVal);
			}	
			if(catFeats.size() == 0){
				LogIncoming.e(TAG, "0 dummy variables!");
			}

		}else if(isPresetUser){
			//set catFeats using cold start dummies

			Map<String,Map<String,Double>> indMap = getColdStartDummies(null);
			// Value sets are the key sets of the policy's cold start dummy weight maps, in the
			// policy's order, as loadWeights lays out their weights.
			catFeats = new LinkedHashMap();
			Map<String,Double> valueMap;
			Set<String> values;
			for(String featName: indMap.keySet()){
				valueMap = indMap.get(featName);
				values = valueMap.keySet();
				catFeats.put(featName, values);
			}

		}
		

		//check categorical feature <key,value> pair
		for(String featName : catFeats.keySet()){
			LogIncoming.i(TAG, "Categorical feature name: " + featName);
			for(String featVal : catFeats.get(featName)){
				LogIncoming.i(TAG, "Categorical feature name - value pair: " + featName + " " + featVal);
			}			
		}
		if(catFeats.size() == 0){
			LogIncoming.e(TAG,"0 Categorical features!");
		}

		// Array lengths come from the first video, so every video must share them, which
		// validateVideos enforces through arrayKeyLengths.
		x = new double[videos.size()][getFeatureCount(videos)];
		for (int i=0 ; i < videos.size() ; i++) {
			//for each video entry in db
			VideoMap video = videos.get(i);
			int idx = 0;
			//for each feature defined for use in the model
			for (int j=0 ; j < features.length ; j++) {
				if (arrayKeys.contains(features[j])) {
					//append entire array
					double[] array = video.getDoubleArray(features[j]);
					for (int k=0 ; k < array.length ; k++) {
						x[i][idx++] = array[k];
					}
				}
				//skip indicators, processed later after all numeric features are examined
				
				else if (indicatorKeys.contains(features[j])) {
					continue;
				}
				else {//regular numeric variable
					LogIncoming.i(TAG, "Numeric feature value: " + features[j]);
					x[i][idx++] = video.getAsDouble(features[j]);
				}
			}

			//append indicator values for dummy variables
			for (String featName : catFeats.keySet()){
				for(VideoMap.Key key : indicatorKeys){
					if(key.getName().equals(featName)){
						String vfeatVal = (String)video.get(key);
						//for each feature value, check if this video's attr matches the value; one column per value
						int col = idx;
						for(String dummyVar : catFeats.get(featName)){
							// Null values only come from preset dummies, because buildCatFeatVals
							// skips nulls.
							if(dummyVar == null){
								LogIncoming.w(TAG,"missing categorical feature " + featName);
							}else if(dummyVar.equals(vfeatVal)){
								x[i][col] = 1;
							}
							col++;
						}
					}
				}
				idx += catFeats.get(featName).size();
			}
			
			
		}
		boolean success = true;
		// The normaliser is initialised for a fresh training set or a preset (cold start) model,
		// and later calls just update it.
		if (initialise || isPresetUser) success = normaliser.initialise(x);
		if (success) success = normaliser.update(x);
		if (!success) x = null;

		return x;
	}

	/**
	 * Returns null when normalisation is requested and fails.
	 */
	protected double[] generateOutputs(User user, List<VideoMap> videos) {
		double[] y = new double[videos.size()];
		for (int i=0 ; i < videos.size() ; i++) {
			y[i] = outcome.compute(user, videos.get(i));
		}

		if (outcome.normalise()) {
			if (!normaliser.normalise(y)) {
				y = null;
			}
		}

		return y;
	}

	protected double[] generatePrior(double[][] x) {
		// Needs at least one row. Every weight, including the intercept, starts at 1.
		double[] prior = new double[x[0].length+1]; //+1 to account for intercept weight
		for (int i=0 ; i < prior.length ; i++) {
			prior[i] = 1;
		}
		return prior;
	}

	//loop over videos to compile the set of unique string values of each categorical feature
	protected Map<String,Set<String>> buildCatFeatVals(List<VideoMap> videos){
		Map<String,Set<String>> catFeatValMap = new HashMap<String,Set<String>>();
		
		//loop through videos, check <key,value> pair
		Set<String> valueSet;
		String catFeatVal;
		for(VideoMap video : videos){
			for(VideoMap.Key key : features){
				if(indicatorKeys.contains(key)){ //is known categorical feature
					catFeatVal = (String) video.get(key);
					valueSet = catFeatValMap.get(key.getName());
					if(valueSet == null){
						valueSet = new HashSet<String>();
					}
					
					if(catFeatVal != null){
						valueSet.add(catFeatVal);
					}else{
						LogIncoming.w(TAG,"Video is missing required feature " + key.getName());
					}
					LogIncoming.i(TAG,"Adding categorical feature with name " + key.getName() + " and value " + video.get(key));
					catFeatValMap.put(key.getName(),valueSet);
				}
			}
		}
		
		return catFeatValMap;
	}

	protected abstract VideoMap.Key[] requiredKeys();

	/**
	 * No keys means nothing to check. arrayKeyLengths must hold a length for every array key in
	 * keys.
	 */
	private String validateKeys(VideoMap video, VideoMap.Key[] keys, Map<VideoMap.Key, Integer> arrayKeyLengths) {
		String reason = null;
		if (keys != null) {
			for (VideoMap.Key key : keys) {
				if (video.get(key) == null) {
					reason = "missing: " + key.toString();
					break;
				}
				else if (arrayKeys.contains(key) && video.getDoubleArray(key).length != arrayKeyLengths.get(key)) {
					reason = "incorrect length of " + key.toString();
					break;
				} 
			}
		}
		return reason;
	}

	//number of inputs: numeric features, expanded array features and dummy variables
	private int getFeatureCount(List<VideoMap> videos) {
		
		
		// Each indicator key drops its own slot because its dummies are counted separately. Each
		// array key adds its length minus one. Example: features CHANNEL, AUTHOR and a 3-element
		// topic array, with dummies CHANNEL{a,b} and AUTHOR{c}: 3 + 3 - 2 + 2 = 6.
		int count = features.length + getDummyVarCount();
		for (VideoMap.Key key : features) {
			if (indicatorKeys.contains(key)) {count--;}
			else if (arrayKeys.contains(key)) {
				count += videos.get(0).getDoubleArray(key).length - 1;
			}
		}

		LogIncoming.i(TAG,"featureCount: " + count);
		return count;
	}
	
	//count number of unique (feature,value) pairs
	private int getDummyVarCount(){
		int size = 0;
		//loop through each categorical feature
		Set<String> featVals;
		for(String featName : catFeats.keySet()){	
			//check feature count for this value
			featVals = catFeats.get(featName);
			size = size + featVals.size();	
		}
		LogIncoming.d(TAG,"Dummy variable count" + size);
		return size;
	}

	//finds the first handler that accepts the given value type
	private DummyVariable findIndicator(Object obj) {
		DummyVariable ret = null;
		for (DummyVariable cb : dummyVarHandlers) {
			if (cb.appliesTo(obj)) {
				ret = cb;
				break;
			}
		}
		if (ret == null) {
			LogIncoming.e(Scorer.class.getName(), "Unsupported object type: " + obj.getClass().getName());
		}
		return ret;
	}

	private static interface DummyVariable {
		public boolean appliesTo(Object obj);
		public void addObject(Object obj, Set<String> feats);
		public boolean hasString(Object obj, String str);
	}

	/**
	 * Keys whose double arrays are expanded into one column per element.
	 */
	private static final List<VideoMap.Key> arrayKeys = Arrays.asList(
			VideoMap.Key.VID_TOPIC_PROBABILITIES
			);

	//list of keys whose values have to converted to indicator variables
	//for categorical variables:
	//1. check if key is in this list
	//2. obtain list of unique values by looping through training data
	protected static final List<VideoMap.Key> indicatorKeys = Arrays.asList(
			VideoMap.Key.VID_AUTHOR,
			VideoMap.Key.VID_STEMS,
			VideoMap.Key.VID_CHANNEL,
			VideoMap.Key.REC_AUTHOR,
			VideoMap.Key.REC_SOURCE_NAME,
			VideoMap.Key.REC_CHANNEL,
			VideoMap.Key.REC_AGGEREGATION_KEY);
	
	//handlers turning values of different types (null, string, collection of strings) into indicator strings
	private static final DummyVariable[] dummyVarHandlers = {
		new DummyVariable() { //index 0
			@Override
			public boolean appliesTo(Object obj) {
				// Handles missing values, contributing no indicators.
				return obj == null;
			}
			@Override
			public void addObject(Object obj, Set<String> feats){
				return;
			}
			@Override
			public boolean hasString(Object obj, String str) {
				return false;
			}
		},
		new DummyVariable() {
			@Override
			public boolean appliesTo(Object obj) {
				return obj instanceof String;
			}
			@Override
			public void addObject(Object obj, Set<String> feats){
				String str = (String) obj;
				// Empty strings are not added as indicator values.
				if (str.length()>0) feats.add(str);
			}
			@Override
			public boolean hasString(Object obj, String str) {
				LogIncoming.d(TAG, "Indicator " + str + " has String " + obj);
				return str.equals(obj);
			}
		},
		new DummyVariable() {

			@Override
			public boolean appliesTo(Object obj) {
				// Applies when every non-null element is a String, so ["a", null] and an empty or
				// all-null collection apply, but ["a", 1] does not.
				boolean applies = false;
				if (obj instanceof Collection) {
					Collection col = (Collection) obj;
					int cnt = 0;
					for(Object element: col) { 
						if (element==null) cnt++;
						else {
							applies = element instanceof String;
							if (!applies) break;
						}
					}
					applies |= (cnt == col.size());
				}
				return applies;
			}

			@Override
			public void addObject(Object obj, Set<String> feats) {
				Collection col = (Collection) obj;
				for (Object ele : col) {
					String str = (String) ele;
					// Nulls and empty strings are skipped.
					if (str!=null && str.length()>0) feats.add(str);
				}
			}

			@Override
			public boolean hasString(Object obj, String str) {
				return ((Collection)obj).contains(str);
			}
		}
	};

	//cold start dummy feature weights from the given policy, or the current one if null
	private Map<String,Map<String,Double>> getColdStartDummies(Policy policy) {
		// Null means the policy currently held by the policy service.
		if (policy == null) {
			ServiceBroker serviceBroker = ServiceBroker.getInstance();
			PolicyService policyService = (PolicyService) serviceBroker.getService("com.sytatec.au.service.PolicyService");
			policy = policyService.getPolicy();
		}
		return policy.getColdStartDummyFeatureWeights();
	}
	
	public abstract boolean loadWeights(Map<String, Double> featureWeights, Map<String, Map<String, Double>> dummyWeights);
	
	
	/**
	 * Replaces features with the policy's score features before loading its weights. Returns false
	 * and leaves features unchanged when the policy gives none.
	 */
	public boolean loadPresets() {
		//read from policy        
		ServiceBroker serviceBroker = ServiceBroker.getInstance();
		PolicyService policyService = (PolicyService) serviceBroker.getService("com.sytatec.au.service.PolicyService");

		//current policy
		Policy policy = policyService.getPolicy();

		List<String> featsFromPolicy = policy.getScoreFeatures();
		if(featsFromPolicy != null){
			this.features = VideoMap.Key.fromStringArray(featsFromPolicy.toArray(new String[0]));
			return loadWeights(policy.getColdStartFeatureWeights(), getColdStartDummies(policy));
		}
		return false;
	}
	

}
