/*
 * Stores videos through DataService, marks some watched at given percentages, rewrites the
 * policy's score section, starts the scoring service and waits for scores to move off the stored
 * 3.0. The cases check that training on watched videos ranks an author's or channel's unwatched
 * video higher, and that a repeat start within the throttle interval is skipped. They also check
 * that a cold start model scores from the policy weights. Download and notification candidates
 * must be ordered newest first under Ketchup and highest score first under Bolognese.
 */
package com.sytatec.au.foundation.scoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.recommendation.ds.User;
import com.sytatec.au.recommendation.ds.VideoMap;
import com.sytatec.au.recommendation.vs.scoring.learning.Learning;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;
import com.sytatec.testhost.SdkHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Scoring run, cold start and score order. */
@RunWith(RobolectricTestRunner.class)
public class ScoringTest {

    private ServiceBroker broker;
    private DataService data;
    /**
     * Static so created epochs keep rising across tests; each stored video is newer than the one
     * before it.
     */
    private static long sStored;

    @Before
    public void setUp() {
        broker = SdkHost.start();
        data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
    }

    private VideoEntity store(String id, String author, long durationSeconds, int percentageWatched) {
        return store(id, author, null, durationSeconds, percentageWatched);
    }

    private VideoEntity store(String id, String author, String channel, long durationSeconds, int percentageWatched) {
        VideoEntity v = new VideoEntity(id);
        v.setAuthorName(author);
        v.setCategoryId(channel);
        v.setDuration(durationSeconds);
        v.setCreatedEpoch(++sStored); // discovered in storing order
        data.insertNewVideoInDatabase(Collections.singletonList(v), true);
        // A negative percentage leaves the video unwatched; otherwise it is marked seen now with
        // that percentage.
        if (percentageWatched >= 0) data.hasSeenVideoDatabase(id, System.currentTimeMillis(), true, percentageWatched);
        return v;
    }

    private double score(String id) {
        return data.getVideo(id).getScoreBolognese();
    }

    /** Replaces the policy's score section. */
    private void scorePolicy(Object... keyValues) {
        Map<String, Object> score = new HashMap<>();
        // Takes the arguments as key, value pairs, so their count must be even.
        for (int i = 0; i < keyValues.length; i += 2) score.put((String) keyValues[i], keyValues[i + 1]);
        ((PolicyService) broker.getService(ServiceBroker.SERVICE_POLICY)).getPolicy()
                .updateFrom(Collections.<String, Object>singletonMap("policy", Collections.singletonMap("score", score)));
    }

    private ScoringService scoring() {
        return (ScoringService) broker.getService(ServiceBroker.SERVICE_SCORING);
    }

    /**
     * Runs the scoring service as if its last run were long ago, and waits until the given videos
     * are scored (the SDK's own feed thread may be the one that starts the run).
     */
    private void runScoring(String... ids) {
        // A last run time of zero makes the throttle check pass.
        IncomingPreferencesSDK.setLastTimeServiceRanScoring(0);
        scoring().start();
        assertTrue(SdkHost.waitFor(() -> {
            // Any id still at 3.0 means the run has not reached it yet.
            for (String id : ids) if (score(id) == 3.0) return false; // 3.0: as stored, not scored
            return true;
        }, 20000));
    }

    @Test
    public void scoringRunLearnsFromWatchedVideosAndIsThrottled() {
        scorePolicy("algorithm", "Bolognese"); // no presets: the model must come from training
        // Six watched videos, all 100 s long: alice's watched 90%, bob's 10%.
        for (int i = 0; i < 6; i++) store("w" + i, i % 2 == 0 ? "alice" : "bob", 100, i % 2 == 0 ? 90 : 10);
        store("a", "alice", 100, -1);
        store("b", "bob", 100, -1);

        runScoring("w0", "w1", "w2", "w3", "w4", "w5", "a", "b");

        // Training on those views must give alice's unwatched video the higher score.
        assertTrue(score("a") + " vs " + score("b"), score("a") > score("b"));
        long ran = IncomingPreferencesSDK.getLastTimeServiceRanScoring();
        // The stored last run time is in seconds and must be within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000L - ran) < 60);

        store("late", "alice", 100, -1);
        // The run that just finished set the last run time, so this start falls within the
        // throttle interval.
        scoring().start(); // within the throttle interval: skipped
        // The new video keeps the stored 3.0 because no run scored it.
        assertEquals(3.0, score("late"), 0);
    }

    /** With the SDK's own default policy (features vid_duration and channel), training learns the channels. */
    @Test
    public void trainingLearnsThePolicysIndicatorFeatures() {
        // Author and duration are the same throughout; only the channel separates the 90% (news)
        // views from the 10% (sport) views.
        for (int i = 0; i < 6; i++) store("w" + i, "x", i % 2 == 0 ? "news" : "sport", 100, i % 2 == 0 ? 90 : 10);
        store("a", "x", "news", 100, -1);
        store("b", "x", "sport", 100, -1);

        runScoring("a", "b");

        assertTrue(score("a") + " vs " + score("b"), score("a") > score("b"));
    }

    @Test
    public void coldStartScoresFromPolicyWeights() {
        Map<String, Double> authors = new HashMap<>();
        authors.put("alice", 0.1);
        authors.put("bob", 0.05);
        Map<String, Map<String, Double>> dummies = new LinkedHashMap<>(); // the policy's order
        dummies.put("channel", Collections.singletonMap("news", 0.25));
        dummies.put("vid_author", authors);
        // Features in the policy's order, a duration weight of 0.5 and indicator weights for
        // channel news and authors alice and bob.
        scorePolicy("features", Arrays.asList("vid_duration", "channel", "vid_author"),
                "coldstartweights", Collections.singletonMap("vid_duration", 0.5),
                "coldstartdummyweights", dummies);
        store("a", "alice", "news", 1000000, -1);
        store("b", "bob", "sport", 500000, -1);
        // The service runs only once something was watched; one video is too few to train on,
        // so the model is the policy's cold start one.
        store("w", "carol", 100, 50);

        runScoring("a", "b");

        // 100 * (0.5 * duration / longest + channel weight + author weight)
        assertEquals(85, score("a"), 1e-6);
        // a, the longest, gives 100 * (0.5 + 0.25 + 0.1) = 85; b gives 100 * (0.5 * 500000 /
        // 1000000 + 0 for sport, which has no weight, + 0.05) = 30.
        assertEquals(30, score("b"), 1e-6);

        // Without a train set the same model scores; a second scorer's weights leave it alone.
        VideoMap video = new VideoMap();
        video.put(VideoMap.Key.VID_ID, "a");
        video.put(VideoMap.Key.VID_DURATION, 1000000.0);
        video.put(VideoMap.Key.VID_CHANNEL, "news");
        video.put(VideoMap.Key.VID_AUTHOR, "alice");
        List<VideoMap> batch = Collections.singletonList(video);
        // With a null train set the scorer returns the unscaled 0.85 of the same cold start model.
        assertEquals(0.85, new Bolognese(1).scoreVideos(new User(), null, batch).get("a"), 1e-6);
        Learning first = new Learning();
        first.loadPresets();
        // A second Learning loaded with other weights is discarded; the first, loaded from
        // presets, must still predict 0.85, so loaded weights are not shared between instances.
        new Learning().loadWeights(Collections.singletonMap("vid_duration", 5.0), dummies);
        assertEquals(0.85, first.predict(new User(), batch).get("a"), 1e-6);
    }

    @Test
    public void bologneseOrdersDownloadsAndNotificationsByScore() {
        VideoEntity older = store("older", "x", 100, -1);
        VideoEntity newer = store("newer", "x", 100, -1);
        Map<String, HashMap<Enum<Algorithm.AlgoResult>, Double>> scores = new HashMap<>();
        scores.put("older", new HashMap<Enum<Algorithm.AlgoResult>, Double>(Collections.singletonMap(Algorithm.AlgoResult.BOLOGNESE, 90.0)));
        scores.put("newer", new HashMap<Enum<Algorithm.AlgoResult>, Double>(Collections.singletonMap(Algorithm.AlgoResult.BOLOGNESE, 10.0)));
        // older gets 90 and newer 10, so the date order and the score order differ.
        data.persistVideosScore(scores);
        PushVideoDownloadService downloads = (PushVideoDownloadService) broker.getService(ServiceBroker.SERVICE_PUSH_VIDEO_DOWNLOAD);
        PushVideoNotificationService notifications = (PushVideoNotificationService) broker.getService(ServiceBroker.SERVICE_PUSH_NOTIFICATIONS);

        // Under Ketchup the newer created epoch comes first.
        scorePolicy("algorithm", "Ketchup"); // newest first
        List<UnifiedVideoDescriptor> toDownload = downloads.getDownloadCandidates();
        assertTrue(toDownload.indexOf(newer) < toDownload.indexOf(older));
        scorePolicy("algorithm", "Bolognese"); // highest score first
        toDownload = downloads.getDownloadCandidates();
        assertTrue(toDownload.indexOf(older) < toDownload.indexOf(newer));
        // scores closer than 0.01 to each other too
        String[] close = {"a", "b", "c"};
        scores.clear();
        for (int i = 0; i < close.length; i++) {
            store(close[i], "x", 100, -1);
            // Scores 0, 0.006 and 0.012 for a, b and c; highest first means c, b, a even though
            // neighbours differ by less than 0.01.
            scores.put(close[i], new HashMap<Enum<Algorithm.AlgoResult>, Double>(Collections.singletonMap(Algorithm.AlgoResult.BOLOGNESE, 0.006 * i)));
        }
        data.persistVideosScore(scores);
        toDownload = downloads.getDownloadCandidates();
        int a = toDownload.indexOf(data.getVideo("a")), b = toDownload.indexOf(data.getVideo("b")), c = toDownload.indexOf(data.getVideo("c"));
        // indexOf looks up the entities read back; 0 <= c also requires c to be present.
        assertTrue(c + " " + b + " " + a, 0 <= c && c < b && b < a);

        data.setVideoAsDownloaded(data.getVideo("older"));
        // Both are marked downloaded so they appear among notification candidates, where the score
        // order and the date order are checked again.
        data.setVideoAsDownloaded(data.getVideo("newer"));
        List<UnifiedVideoDescriptor> toNotify = notifications.getNotificationCandidates();
        assertTrue(toNotify.indexOf(older) >= 0 && toNotify.indexOf(older) < toNotify.indexOf(newer));
        scorePolicy("algorithm", "Ketchup");
        toNotify = notifications.getNotificationCandidates();
        assertTrue(toNotify.indexOf(newer) >= 0 && toNotify.indexOf(newer) < toNotify.indexOf(older));
    }
}
