/*
 * Checks how embargo epochs reorder videos in three places: the download candidate list, the
 * notification comparator, and KetchupDownloadVideoComparator on its own. The first two tests
 * build videos through FeedParser from JSON whose epochs are relative to now. The last test builds
 * VideoEntity objects with fixed numbers.
 */
package com.sytatec.au.sdk.prefetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.feed.FeedParser;
import com.sytatec.au.foundation.scoring.VideoComparatorFactory;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.testhost.SdkHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Embargo priority windows of the download and notification orders (policy notification interval 6-12 h). */
@RunWith(RobolectricTestRunner.class)
public class EmbargoPriorityTest {

    /** "older" was discovered before "newer"; the embargo decides whether it moves ahead. */
    private static List<VideoEntity> parse(long embargoFromNowSeconds) throws Exception {
        // Epochs in the feed are in seconds.
        long now = System.currentTimeMillis() / 1000;
        // newer was created an hour ago and older two hours ago; only older has an embargo, set at
        // now plus the given offset.
        FeedParser.parse("{\"feed\":{\"video\":["
                + "{\"video_id\":\"newer\",\"recommendations\":[{\"created_epoch\":" + (now - 3600) + "}]},"
                + "{\"video_id\":\"older\",\"recommendations\":[{\"created_epoch\":" + (now - 7200)
                + ",\"embargo_epoch\":" + (now + embargoFromNowSeconds) + "}]}]}}", true, true);
        // The videos are copied into a new list, so sorting does not reorder the parser's own
        // list.
        return new ArrayList<>(FeedParser.getVideos());
    }

    /** An embargo lifting within the policy's notification interval (seconds, compared in ms) puts the video first for download. */
    @Test
    public void embargoLiftingBeforeNextNotificationIsDownloadedFirst() throws Exception {
        ServiceBroker broker = SdkHost.start();
        ((DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK)).insertNewVideoInDatabase(parse(3600), true);
        List<String> ids = new ArrayList<>();
        for (UnifiedVideoDescriptor v : ((PushVideoDownloadService) broker
                .getService(ServiceBroker.SERVICE_PUSH_VIDEO_DOWNLOAD)).getDownloadCandidates()) {
            ids.add(v.getVideo_id());
        }
        assertTrue(ids.toString(), ids.indexOf("older") < ids.indexOf("newer"));
    }

    /** An embargo lifted ten days ago is no longer a notification priority (only the last 48 hours count). */
    @Test
    public void embargoLiftedLongAgoIsNoNotificationPriority() throws Exception {
        SdkHost.start();
        List<VideoEntity> videos = parse(-10 * 86400);
        // The embargo lifted ten days ago, outside the 48-hour window, so newer, the more recently
        // created video, leads.
        videos.sort(VideoComparatorFactory.getNotificationComparator());
        assertEquals("newer", videos.get(0).getVideo_id());
    }

    private static VideoEntity video(String id, long discovered, long embargo) {
        VideoEntity video = new VideoEntity(id);
        video.setCreatedEpoch(discovered);
        video.setEmbargoEpoch(embargo);
        return video;
    }

    /** Of two videos discovered together, the one with embargo priority comes first, as it does ahead of a newer video. */
    @Test
    public void embargoPriorityDecidesBetweenVideosDiscoveredTogether() {
        long now = 1000000;
        VideoEntity priority = video("priority", 100, now + 1000);
        VideoEntity later = video("later", 100, now + 50000);
        VideoEntity newer = video("newer", 200, 0);
        // With now at 1000000 and 10000 passed in, priority's embargo (1000 after now) gives it
        // priority and later's embargo (50000 after now) does not, as the asserts show.
        KetchupDownloadVideoComparator order = new KetchupDownloadVideoComparator(now, 10000);
        assertTrue(order.compare(priority, newer) < 0);
        // Without priority, the video discovered at 200 comes before the one discovered at 100.
        assertTrue(order.compare(newer, later) < 0);
        assertTrue(order.compare(priority, later) < 0);
        assertTrue(order.compare(later, priority) > 0);
    }
}
