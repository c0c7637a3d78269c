/*
 * Parses a feed of two videos: one with only published_epoch set a day ahead, marked pretend and
 * without media, and one with only a published date string. Both must be kept, and the first must
 * carry that epoch as its published value.
 */
package com.sytatec.au.foundation.feed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedParserPublishedTest {

    /** published_epoch alone gives the date (a video without media survives until then); published alone is no error. */
    @Test
    public void publishedEpochIsReadWhereverItIsPresent() throws Exception {
        // Seconds since the epoch plus 86400, one day ahead.
        long tomorrow = System.currentTimeMillis() / 1000 + 86400;
        FeedParser.parse("{\"feed\":{\"video\":["
                + "{\"video_id\":\"a\",\"pretend\":true,\"published_epoch\":" + tomorrow + "},"
                + "{\"video_id\":\"b\",\"published\":\"2024-01-01T00:00:00Z\"}]}}", true, true);
        assertEquals(2, FeedParser.getVideos().size());
        assertEquals(tomorrow, FeedParser.getVideos().get(0).getPublished());
    }
}
