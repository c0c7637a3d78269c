/*
 * Drives the SDK end to end under Robolectric. Pushes arrive as GCM broadcasts, alarms are fired
 * through SystemHost, and downloads are completed or failed through DownloadHost. Results are read
 * back from the backend's request log, the shadow DownloadManager and NotificationManager, and the
 * SDK's database. Most tests call start() first, which sets mData and waits until the whole
 * catalogue is stored. The prefetch tests then fire a notification check before the download
 * alarm, because the download is scheduled from the next notification time.
 */
package com.sytatec.au.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;
import com.sytatec.au.uiframework.VideoViewPlayer;
import com.sytatec.testhost.DownloadHost;
import com.sytatec.testhost.SdkHost;
import com.sytatec.testhost.SystemHost;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** The SDK jobs: push, feed, prefetch, notification, boot and install referrer, as Android runs them. */
@RunWith(RobolectricTestRunner.class)
public class PushToNotificationTest {

    /**
     * These are alarm actions that the SDK schedules and that SystemHost looks up and fires.
     */
    static final String NOTIF_CHECK = "com.sytatec.notif.check";
    static final String DOWNLOAD_TRIGGER = "com.sytatec.download.trigger";
    /** Sensations with context wait for the SDK's 25 s activity sample (ActivityContext). */
    static final long CONTEXT_MS = 60000;

    /**
     * start() sets this field, and status, failedFetches and the sensation counters read it, so
     * they must run after start().
     */
    private DataService mData;

    @Test
    public void pushRefreshesWhatItsCollapseKeyNames() {
        start();
        // This push is sent before the count is taken, so any request it causes is left out of the
        // count. push waits for the SDK's PUSH_RECEIVED event, so the key has been received by
        // then.
        push("no-such-key");
        int before = SdkHost.backend().requests().size();
        push("policy");
        push("static-feed");
        push("dynamic-feed");
        // The test waits for at least three new requests, then checks the exact count once
        // branding requests are removed.
        assertTrue(SdkHost.waitFor(() -> SdkHost.backend().requests().size() >= before + 3, 5000));
        List<String> sent = SdkHost.backend().requests().subList(before, SdkHost.backend().requests().size());
        sent.removeIf(r -> r.startsWith("GET /branding/")); // the new policy's logo
        assertEquals(sent.toString(), 3, sent.size());
        // The requests follow the order of the pushes: policy, static feed, dynamic feed.
        assertTrue(sent.get(0), sent.get(0).startsWith("GET /2/policy"));
        assertTrue(sent.get(1), sent.get(1).startsWith("GET /static/feed-"));
        assertTrue(sent.get(2), sent.get(2).startsWith("GET /2/feed"));
    }

    @Test
    public void feedStoresEveryPageAndSchedulesDownloadAndFeedCheck() {
        ServiceBroker broker = start(); // more_now fetched every page
        VideoEntity stored = (VideoEntity) mData.getVideo("custom:1");
        assertEquals(1, stored.getThumbnails().size());
        assertTrue(stored.getDiscoveredEpoch() > 0);
        // Storing the feed also schedules the next feed check.
        assertNotNull(SystemHost.alarm(PushVideoFeedService.ACTION_FEED_CHECK));

        // After a notification check has set the next notification time, new content schedules the download for it.
        SystemHost.fireAlarm(NOTIF_CHECK);
        // This copies the first catalogue entry under a new id, so the backend serves one more
        // video; the finally block removes it whatever the outcome.
        Map<String, Object> added = new HashMap<>(SdkHost.backend().catalogue().get(0));
        added.put("video_id", "custom:new");
        SdkHost.backend().catalogue().add(added);
        try {
            ((PushVideoFeedService) broker.getService(ServiceBroker.SERVICE_PUSH_VIDEO_FEED)).requestFeed();
            assertTrue(SdkHost.waitFor(() -> mData.getVideo("custom:new") != null, 5000));
            assertTrue(SdkHost.waitFor(() -> SystemHost.alarm(DOWNLOAD_TRIGGER) != null, 5000));
            long nextCheck = SystemHost.alarm(NOTIF_CHECK).triggerAtTime;
            // The download trigger is set 30 minutes (1 800 000 ms) ahead of the next notification
            // check.
            assertEquals(nextCheck - 30 * 60 * 1000, SystemHost.alarm(DOWNLOAD_TRIGGER).triggerAtTime);
        } finally {
            SdkHost.backend().catalogue().remove(added);
        }
    }

    /** A completed download is stored, then the next stored video is enqueued. */
    @Test
    public void prefetchDownloadsTheCandidate() {
        String videoId = prefetchOne();
        DownloadHost.completeAll();
        assertTrue(SdkHost.waitFor(() -> status(videoId) == 1, 10000));
        File file = ((VideoEntity) mData.getVideo(videoId)).getVideoFile();
        assertEquals(4096, file.length());
        // One completed sensation of type 40 is recorded for the download.
        assertTrue(SdkHost.waitFor(() -> completedSensations(40) == 1, CONTEXT_MS));
        // A second request means the next stored video was enqueued.
        assertTrue(requests(2));

        // A later completion for the record whose file has gone deletes the record.
        assertTrue(file.delete());
        // Download id 1 is the first request, the one prefetchOne read.
        SystemHost.broadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app().getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        assertTrue(SdkHost.waitFor(() -> mData.getVideo(videoId) == null, 10000));
    }

    /** A failed download is counted, then the next stored video is enqueued. */
    @Test
    public void failedDownloadIsCounted() {
        String videoId = prefetchOne();
        DownloadHost.failAll();
        // Status 2 with nb_failed_fetch 1 means the failure is stored on the video row.
        assertTrue(SdkHost.waitFor(() -> status(videoId) == 2 && failedFetches(videoId) == 1, 10000));
        assertTrue(requests(2));
    }

    /** The battery is read at each download: refused at 5 % unplugged, downloaded once charging. */
    @Test
    public void downloadFollowsTheBatteryState() {
        start();
        SystemHost.fireAlarm(NOTIF_CHECK);
        SystemHost.wifiAndCharger();
        // A sticky battery broadcast at 5 of 100 with EXTRA_PLUGGED 0 replaces the charging state
        // set just before, so the download alarm then enqueues nothing.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 5)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        SystemHost.fireAlarm(DOWNLOAD_TRIGGER);
        assertEquals(0, dm().getRequestCount());
        // This restores the charger, so the next download attempt sees a charging device.
        SystemHost.wifiAndCharger();
        SystemHost.fireAlarm(NOTIF_CHECK); // schedules the download, whose backup time has passed
        assertTrue(requests(1));
    }

    /** A static feed that fails is followed by one request of the dynamic feed. */
    @Test
    public void failingStaticFeedFallsBackToTheDynamicFeedOnce() {
        ServiceBroker broker = start();
        String missing = SdkHost.backend().getEndpoint() + "/static/missing.json";
        Map<String, Object> feed = new HashMap<>();
        feed.put("interval", 21600);
        feed.put("type", "static-feed");
        // The only static URL is a path the backend does not serve.
        feed.put("static_urls", Collections.singletonList(missing));
        ((PolicyService) broker.getService(ServiceBroker.SERVICE_POLICY)).getPolicy()
                .updateFrom(Collections.<String, Object>singletonMap("policy", Collections.singletonMap("feed", feed)));
        int before = SdkHost.backend().requests().size();
        ((PushVideoFeedService) broker.getService(ServiceBroker.SERVICE_PUSH_VIDEO_FEED)).requestFeed();
        // Exactly one dynamic-feed request follows the one failed static request, so the fallback
        // is not repeated.
        assertTrue(SdkHost.waitFor(() -> sentSince(before, "GET /2/feed") == 1, 10000));
        assertEquals(1, sentSince(before, "GET /static/missing.json"));
    }

    /** Expired and invalid videos are deleted first; the count cap then counts what is left. */
    @Test
    public void cleanUpCountsTheVideosLeftAfterTheExpiryPass() {
        ServiceBroker broker = start();
        // Every catalogue video is downloaded, and each one is then marked viewed.
        SdkHost.downloadAll();
        PushVideoNotificationService notifications = (PushVideoNotificationService) broker.getService(ServiceBroker.SERVICE_PUSH_NOTIFICATIONS);
        for (UnifiedVideoDescriptor video : mData.getAllDownloadedVideos().values()) {
            notifications.videoViewed(video);
        }
        VideoEntity expired = (VideoEntity) mData.getVideo("custom:1");
        // An expiry epoch of 1 is long past, so custom:1 counts as expired.
        expired.setExpiryEpoch(1);
        mData.saveVideo(expired);
        // Deleting custom:2's file makes it an invalid video for the clean-up.
        assertTrue(((VideoEntity) mData.getVideo("custom:2")).getVideoFile().delete());
        Map<String, Object> storage = new HashMap<>();
        // The total-video cap of 2 is the limit that the final count checks.
        storage.put("videos", 2);
        storage.put("videos_mb", 500);
        storage.put("unwatched_videos", 10);
        storage.put("unwatched_videos_mb", 250);
        ((PolicyService) broker.getService(ServiceBroker.SERVICE_POLICY)).getPolicy()
                .updateFrom(Collections.<String, Object>singletonMap("policy", Collections.singletonMap("storage", storage)));

        SystemHost.fireAlarm(DOWNLOAD_TRIGGER); // the download starts with the clean-up
        // Two videos remain because the count cap is applied after custom:1 and custom:2 are gone.
        assertEquals(2, mData.getAllDownloadedVideos().size());
    }

    @Test
    public void notificationIsPostedClearedAndOpensThePlayer() {
        String videoId = prefetchOne();
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The check before any download posted nothing and set the next check.
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // The next check is scheduled for a future time.
        assertTrue(SystemHost.alarm(NOTIF_CHECK).triggerAtTime > System.currentTimeMillis());

        DownloadHost.completeAll();
        assertTrue(SdkHost.waitFor(() -> status(videoId) == 1, 10000));
        assertTrue(requests(2)); // the next download is under way before the check
        SystemHost.fireAlarm(NOTIF_CHECK);
        // The check after the download posts exactly one notification and records sensation 1204
        // for it.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(SdkHost.waitFor(() -> sensations(1204) == 1, CONTEXT_MS));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);

        // Sending the content intent starts VideoViewPlayer, with the video wrapped in an
        // EncodableParcelable under "video".
        SystemHost.send(notification.contentIntent);
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), started.getComponent().getClassName());
        EncodableParcelable<UnifiedVideoDescriptor> extra = started.getParcelableExtra("video");
        assertEquals(videoId, extra.getData().getVideo_id());

        // Dismissing the notification records sensation 1206 and marks the video discarded.
        SystemHost.send(notification.deleteIntent);
        assertTrue(SdkHost.waitFor(() -> sensations(1206) == 1, CONTEXT_MS));
        assertTrue(mData.getVideo(videoId).hasBeenDiscarded());
    }

    @Test
    public void bootReschedulesChecksAndReferrerStoresProjectKey() {
        start();
        // After a reboot, a notification check alarm must be scheduled again.
        SystemHost.reboot();
        assertNotNull(SystemHost.alarm(NOTIF_CHECK));

        SystemHost.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "other%20project"));
        assertEquals("other project", IncomingPreferencesSDK.getInstance().getProjectKey());

        SystemHost.broadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app().getPackageName())
                .putExtra("referrer", "50%"));
        assertEquals("other project", IncomingPreferencesSDK.getInstance().getProjectKey());
    }

    /** A notification class that cannot be made posts nothing, and the video is posted once a working class is set. */
    @Test
    public void failedNotificationIsPostedByTheNextRound() {
        ServiceBroker broker = start();
        PushVideoNotificationService push = (PushVideoNotificationService) broker.getService(ServiceBroker.SERVICE_PUSH_NOTIFICATIONS);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        IncomingPreferencesSDK prefs = IncomingPreferencesSDK.getInstance();
        // The current target is kept so the second post can restore it.
        Class<?> target = prefs.getClass("NOTIFICATION_TARGET", null);
        UnifiedVideoDescriptor video = mData.getVideo("custom:1");
        video.setDownloadId(5);
        // A class with no no-argument constructor cannot be instantiated, so the first post shows
        // nothing.
        prefs.setClass("NOTIFICATION_TARGET", NoDefaultConstructor.class);
        push.postNotification(video);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        prefs.setClass("NOTIFICATION_TARGET", target);
        // The same video is posted once the working class is back.
        push.postNotification(video);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /**
     * Its only constructor takes an int, so creating it without arguments fails.
     */
    public static class NoDefaultConstructor implements com.sytatec.au.sdk.notification.PVNotification {
        public NoDefaultConstructor(int unused) {
        }

        @Override
        public Notification createNotification(UnifiedVideoDescriptor video, Context context) {
            return null;
        }
    }

    /** Starts the SDK and waits until more_now has brought every page of the catalogue. */
    private ServiceBroker start() {
        DownloadHost.start();
        ServiceBroker broker = SdkHost.start();
        mData = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        // The test waits up to 10 s for the stored count to equal the backend catalogue size.
        assertTrue(SdkHost.waitFor(() -> mData.countVideos() == SdkHost.backend().catalogue().size(), 10000));
        return broker;
    }

    /** Starts the SDK, runs the first notification check, then the download alarm on wifi: one request enqueued. */
    private String prefetchOne() {
        start();
        SystemHost.fireAlarm(NOTIF_CHECK);
        SystemHost.wifiAndCharger();
        SystemHost.fireAlarm(DOWNLOAD_TRIGGER);
        assertTrue(requests(1));
        // Request 1 is the first request the shadow download manager recorded.
        DownloadManager.Request request = dm().getRequest(1);
        // The request description carries the video id.
        String videoId = shadowOf(request).getDescription().toString();
        // The URL drops the colons from the id, so custom:1 would be fetched as
        // /media/custom1.mp4.
        assertEquals(SdkHost.backend().getEndpoint() + "/media/" + videoId.replace(":", "") + ".mp4",
                shadowOf(request).getUri().toString());
        return videoId;
    }

    private static ShadowDownloadManager dm() {
        return shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Waits until the SDK has enqueued n download requests in all. */
    private static boolean requests(int n) {
        // The count must match exactly, so a test can tell one request from two.
        return SdkHost.waitFor(() -> dm().getRequestCount() == n, 10000);
    }

    /** The backend requests since the first `before` that start with the given method and path. */
    private static int sentSince(int before, String prefix) {
        List<String> sent = SdkHost.backend().requests();
        // Only requests logged at or after index before are counted.
        return (int) sent.subList(before, sent.size()).stream().filter(r -> r.startsWith(prefix)).count();
    }

    private void push(String collapseKey) {
        // This builds a GCM receive broadcast that carries the collapse key; awaitEvent sends it
        // and waits up to 5 s for PUSH_RECEIVED.
        Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("collapse_key", collapseKey).putExtra("from", "gcm");
        SdkHost.awaitEvent(PushVideoFeedService.ServiceFeed.SERVICE_FEED, PushVideoFeedService.ServiceFeed.PUSH_RECEIVED, () -> SystemHost.broadcast(gcm), 5000);
    }

    private int status(String videoId) {
        return ((VideoEntity) mData.getVideo(videoId)).getPrefetchStatus();
    }

    private int failedFetches(String videoId) {
        try (Cursor c = mData.queryByColumn("video", "video_id", videoId)) {
            // It returns -1 when no video row exists, and try-with-resources closes the cursor.
            return c.moveToFirst() ? c.getInt(c.getColumnIndex("nb_failed_fetch")) : -1;
        }
    }

    private int completedSensations(int type) {
        // Completed sensations are the rows with a non-null end_time.
        return count(mData.queryForNonNullRows("newsensation", "end_time"), type);
    }

    private int sensations(int type) {
        return count(mData.queryAllColumns("newsensation", null, null), type);
    }

    /**
     * It walks the cursor from its start, counts the rows whose event_type equals type, and closes
     * the cursor itself.
     */
    private static int count(Cursor c, int type) {
        int n = 0;
        while (c.moveToNext()) {
            n += c.getInt(c.getColumnIndex("event_type")) == type ? 1 : 0;
        }
        c.close();
        return n;
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
