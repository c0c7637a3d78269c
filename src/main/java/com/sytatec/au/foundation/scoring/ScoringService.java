/*
 * Runs the background pass that turns stored videos into Bolognese scores and saves them.
 * forceWakeUp and scoreListVideos run startScoring on a new minimum-priority thread, while start
 * runs it on the caller's thread once the configured interval has passed. A run builds a train set
 * from watched videos, then walks the videos to score in batches of DELTA. Each batch is converted
 * with buildSet, scored, and its scaled scores are persisted through the DataService. The volatile
 * isRunning flag is shared by all entry points: it is raised before a thread starts and cleared in
 * startScoring's finally block.
 */
package com.sytatec.au.foundation.scoring;

import android.database.Cursor;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.database.Measure;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.tool.thread.ThreadUtils;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScoringService implements IncomingServiceInterface {
    private static final String TAG = ScoringService.class.getName();
    private static final int DELTA = 300; // number of videos to score per batch
    private static ScoringService instance = null;
    public static final int PARAMETER_SCORING_ONLY_IF_TRAINGING_OCCURED = 1;
    public static final int PARAMETER_SCORING_ASKED = 2;

    Cursor cursor;


    public static ScoringService GetInstance() {

        if (instance == null) {
            instance = new ScoringService();
        }
        return instance;
    }

    /**
     * Starts a scoring thread only when none is marked running and returns whether it did; because
     * the method is synchronized, two callers cannot both pass the isRunning check.
     */
    public synchronized boolean forceWakeUp(final int parameter, String whoAsked) {
        LogIncoming.d(TAG, "wakeUp:" + !isRunning);

        if (!isRunning) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    startScoring(parameter);
                }
            });
            ThreadUtils.minPrio(t, TAG);
            // Raised before t.start(), so a caller entering right after this method returns
            // already sees a run in progress.
            isRunning = true;
            t.start();
            return true;
        }

        return false;
    }


    Measure measure = new Measure();

    private void startScoring(final int parameter) {
        startScoring(null, parameter);
    }

    private static final int LEARNING_NUMBER_VIDEO_WATCHED = 300;

    /**
     * A null newVideosToScore means every stored video is scored; a non-null list restricts the
     * run to those ids and is emptied in the finally block, so callers cannot rely on its contents
     * afterwards.
     */
    private void startScoring(List<String> newVideosToScore, int parameter) {
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "Service scoring starting");
        }
        // Set again here because start() reaches this method without going through the thread
        // launchers.
        isRunning = true;

        HashMap<String, VideoEntity> videosWatched = null;
        List<VideoMap> setTrained = null;
        List<VideoMap> setToScore = null;
        HashMap<String, VideoEntity> videosToScore = null;
        Map<String, Double> scoresAlfredo = null;
        Map<String, Double> scoresBolognese = null;

        final User user = new User();
        Bolognese bolognese = null;

        try {

            // gets current number of videos watched
            final int nbVideosWatched = VideoEntity.getNbVideosWatchedOnly();
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.d(TAG, "Nb videos watched:" + nbVideosWatched);
            }
            // With nothing watched there is nothing to learn from, so the run ends; the return
            // still passes through finally, which resets isRunning.
            if (nbVideosWatched == 0) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "No videos watched, EXITING!");
                }
                return;
            }


            bolognese = new Bolognese(nbVideosWatched);

            // Bolognese.needsToTrain always returns true, so this branch is taken and the else
            // branch, including the PARAMETER_SCORING_ONLY_IF_TRAINGING_OCCURED exit, is not
            // reached with this algorithm.
            if (bolognese.needsToTrain()) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "Needs to train");
                }
                // If this query returns null, buildSet fails on it and the run ends in the catch
                // below.
                videosWatched = VideoEntity.getVideosWatchedOnly(LEARNING_NUMBER_VIDEO_WATCHED);
                setTrained = buildSet(videosWatched);
                if (videosWatched != null) {
                    videosWatched.clear();
                    videosWatched = null;
                }
            } else {

                if (parameter == PARAMETER_SCORING_ONLY_IF_TRAINGING_OCCURED) {
                    if (LogIncoming.SHOW_DEBUG) {
                        LogIncoming.d(TAG, "No need to train - stopping service now because of parameter specified: PARAMETER_SCORING_ONLY_IF_TRAINGING_OCCURED");
                    }
                    return;
                } else if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "No need to train - carrying on");
                }
            }


            // COUNT videos to score
            int nbVideos = newVideosToScore != null ? newVideosToScore.size() : VideoEntity.countVideos();
            // A count of zero ends the run before any batch is queried or written.
            if (nbVideos == 0) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "Query failed");
                }

                return;
            }
            // Batch offsets step by DELTA: with 650 videos the loop queries at from = 0, 300 and
            // 600.
            for (int from = 0; from < nbVideos; from += DELTA) {
                measure.start("Query to Database");
                videosToScore = VideoEntity.getVideos(from, DELTA, newVideosToScore);
                measure.stop();
                // A null or empty batch is skipped without scoring or persisting, and the loop
                // moves on to the next offset.
                if (videosToScore != null && videosToScore.size() != 0) {
                    // BUILD videos to score
                    setToScore = buildSet(videosToScore);
                    videosToScore.clear();
                    videosToScore = null;

                    if (LogIncoming.SHOW_DEBUG) {
                        LogIncoming.d(TAG, "Size found of trainset:" + (setTrained != null ? setTrained.size() : "not instantiated"));
                        LogIncoming.d(TAG, "Size found of videos to score:" + setToScore.size());
                    }

                    // SCORE Videos
                    measure.start("Scoring bolognese");
                    // The same setTrained is passed for every batch, and each call retrains a
                    // fresh Learning scorer on it inside Algorithm.predict.
                    scoresBolognese = bolognese.scoreVideos(user, setTrained, setToScore);
                    // A failed score is only logged; persistence still runs below and writes an
                    // empty score map for each video in the batch.
                    if (scoresBolognese == null) {
                        LogIncoming.e(TAG, "Scoring bolognese failed");
                    }
                    measure.stop();


                    // PERSIST in database
                    measure.start("Scored number of videos with Bolognese:" + (scoresBolognese != null ? scoresBolognese.size() : "null"));
                    // Maps each video id to its per-algorithm scores; every video in the batch
                    // gets an entry, even when it has no score.
                    final Map<String, HashMap<Enum<Algorithm.AlgoResult>, Double>> scores = new HashMap<>();
                    for (final VideoMap v : setToScore) {
                        final String video_id = v.getString(VideoMap.Key.VID_ID);
                        HashMap<Enum<Algorithm.AlgoResult>, Double> scoresVideo = new HashMap<>();
                        if (scoresBolognese != null && scoresBolognese.containsKey(video_id)) {
                            // Scores are scaled by 100 before saving, so a predicted 0.42 is
                            // stored as 42.0.
                            scoresVideo.put(Algorithm.AlgoResult.BOLOGNESE, scoresBolognese.get(video_id) * 100);
                        }
                        scores.put(video_id, scoresVideo);
                    }
                    measure.stop();


                    final boolean updateViewsAndStartPrefetcher = from + DELTA > nbVideos;

                    // save in database
                    measure.start("Scoring persist measure");

                    final DataService dataService = (DataService) ServiceBroker.getInstance().getService("com.sytatec.au.database.DataServiceSDK");
                    dataService.persistVideosScore(scores);
                    measure.stop();


                    if (LogIncoming.SHOW_DEBUG) {
                        LogIncoming.d(TAG, "video nb:" + from + " and video size is " + setToScore.size());
                    }

                    if (scoresAlfredo != null) {
                        scoresAlfredo.clear();
                    }
                    // Batch maps are emptied before the next offset so their entries are not held
                    // across iterations; scoresBolognese is the map returned by scoreVideos.
                    if (scoresBolognese != null) {
                        scoresBolognese.clear();
                    }
                    if (setToScore != null) {
                        setToScore.clear();
                    }
                }
            }


            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.d(TAG, "Service scoring starting in cache done");
            }


        } catch (Exception e) {
            // Any exception ends the whole run: the remaining batches are skipped, while batches
            // already persisted stay saved.
            LogIncoming.e(TAG, "", e);


        } finally {
            // cleanup memory
            if (videosWatched != null) {
                videosWatched.clear();
            }
            if (setTrained != null) {
                setTrained.clear();
            }
            if (setToScore != null) {
                setToScore.clear();
            }
            if (newVideosToScore != null) {
                newVideosToScore.clear();
            }
            bolognese = null;
            // Cleared on every exit path, including early returns and exceptions, so a later
            // wake-up can start a new run.
            isRunning = false;

        }


    }


    protected int getTimer() {
        return IncomingPreferencesSDK.getServiceScoreIntervalNormal();
    }

    protected void setLastTimeServiceRan(long time) {
        IncomingPreferencesSDK.setLastTimeServiceRanScoring(time);
    }

    protected long getLastTimeServiceRan() {
        return IncomingPreferencesSDK.getLastTimeServiceRanScoring();
    }

    volatile boolean isRunning = false;

    private boolean isTimeToStart() {
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "isTimeToStart Time now:" + System.currentTimeMillis() / 1000L);
        }
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "isTimeToStart Time since last shot:" + (System.currentTimeMillis() / 1000L - getLastTimeServiceRan()));
        }

        // Both timestamps are in seconds: if the last run was 1000 seconds ago and the timer is
        // 3600, this returns false; at exactly 3600 it returns true.
        return System.currentTimeMillis() / 1000L - getLastTimeServiceRan() >= getTimer();

    }

    public static final int SCORING_HAS_CHANGED_RATE = 17;
    public static final int SCORING_HAS_CHANGED_DURATION = 18;

    private List<VideoMap> buildSet(Map<String, ? extends UnifiedVideoDescriptor> videos) throws Exception {


        // Builds one VideoMap per non-null descriptor, in the map's key iteration order; null
        // values are skipped.
        final List<VideoMap> setVideos = new ArrayList<>();
        Iterator<String> iterVideo_id = videos.keySet().iterator();
        while (iterVideo_id.hasNext()) {
            final String video_id = iterVideo_id.next();

            final UnifiedVideoDescriptor v = videos.get(video_id);

            if (v != null) {

                final VideoMap video = new VideoMap();

                // The id comes from the descriptor, not from the map key it was found under.
                video.put(VideoMap.Key.VID_ID, v.getVideo_id());
                video.put(VideoMap.Key.VID_DURATION, (double) v.getDurationSeconds());
                video.put(VideoMap.Key.VID_FIRST_REC_PUBLISHED, v.getDiscoveredEpoch());
                video.put(VideoMap.Key.VID_AUTHOR, v.getAuthorName());
                // Watched duration is derived from the percentage, and the percentage itself is
                // stored as a fraction on the next line: 50 percent of a 120-second video gives
                // 60.0 here and 0.5 below.
                video.put(VideoMap.Key.VID_DURATION_WATCHED, (double) ((v.getPercentageWatched() * v.getDurationSeconds()) / 100f));
                video.put(VideoMap.Key.VID_PERCENTAGE_WATCHED, v.getPercentageWatched() / 100.0);
                video.put(VideoMap.Key.VID_CHANNEL, v.getCategoryId());
                // Only the downloaded status counts as prefetched.
                video.put(VideoMap.Key.VID_PREFETCHED, v.getPrefetchStatus() == UnifiedVideoDescriptor.PREFETCH_STATUS_DOWNLOADED);

                setVideos.add(video);

            }

        }

        return setVideos;

    }

    /**
     * Uses the same launch logic as forceWakeUp but scores only the given ids; the result is false
     * on both paths, so it does not report whether a thread started.
     */
    public synchronized boolean scoreListVideos(String whoAsked, final List<String> newVideosToScore, final int parameter) {

        if (!isRunning) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    startScoring(newVideosToScore, parameter);
                }
            });
            ThreadUtils.minPrio(t, TAG);
            isRunning = true;
            t.start();
        }
        return false;
    }


    @Override
    public void start() {
      if (isTimeToStart()) {
            LogIncoming.i(TAG, "Start!");
            // The run time is recorded before scoring, so the interval counts from the start of
            // this run, and a run that ends early still waits a full interval before the next one.
            setLastTimeServiceRan(System.currentTimeMillis() / 1000L);
            startScoring(PARAMETER_SCORING_ONLY_IF_TRAINGING_OCCURED);

        } else {
            LogIncoming.i(TAG, "Not yet time to start");
        }
    }

    @Override
    public void stop() {
        // Do nothing
    }

    @Override
    public void configure() {
        // Not used
    }

    @Override
    public void purge() {
        // Not used
    }

    @Override
    public Map<? extends Object, ? extends Object> serviceInfo() {
        // Not used
        return null;
    }


}
