/*
 * Exercises DataService and its SQLite helper under Robolectric. A parsed feed video is inserted,
 * updated column by column, listed, read back and saved again, and the stored columns must survive
 * the save. A database whose creation fails must be created again on the next open. The write
 * queue must count a task waiting behind a running one, and a video rebuilt from its encoding must
 * have no thumbnail. The broker is shut down after each test so the next one starts with a new
 * one.
 */
package com.sytatec.au.foundation.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sytatec.au.foundation.feed.FeedParser;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.VideoEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataServiceTest {

    private static final String ID = "custom:v1";
    /**
     * One feed video with both published fields set to the same epoch, user u1, one mp4 media
     * entry and a recommendation without source_id; the URLs point at the loopback address.
     */
    private static final String FEED = "{\"feed\":{\"video\":[{\"video_id\":\"" + ID + "\",\"title\":\"One\",\"category_id\":\"news\","
            + "\"author_name\":\"A\",\"published\":1700000000,\"published_epoch\":1700000000,\"user_id\":\"u1\","
            + "\"duration\":65,\"thumbnail\":\"http://127.0.0.1/t/v1.jpg\","
            + "\"media\":[{\"format\":\"mp4\",\"width\":640,\"url\":\"http://127.0.0.1/m/v1.mp4\"}],"
            + "\"recommendations\":[{\"created_epoch\":1700000000}]}]}}";

    @After
    public void tearDown() {
        ServiceBroker.exit();
    }

    // A feed video (its recommendations carry no source_id, so it has an empty source id list) is
    // stored, listed, read back, saved again as on a conversion id, and keeps its stored values.
    @Test
    public void feedVideoStoredReadAndSavedAgain() throws Exception {
        ServiceBroker broker = new ServiceBroker();
        broker.init(RuntimeEnvironment.getApplication());
        DataService ds = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);

        FeedParser.parse(FEED, true, true);
        List<VideoEntity> videos = FeedParser.getVideos();
        // feeds give thumbnails without a size; a sized one shows the height read back
        List<Thumbnail> thumbs = new ArrayList<>();
        thumbs.add(new Thumbnail("http://127.0.0.1/t/v1.jpg", 180, 320));
        videos.get(0).setThumbnails(thumbs);
        // Inserts the one parsed video; the returned count must be 1.
        assertEquals(1, ds.insertNewVideoInDatabase(videos, false));
        ContentValues stored = new ContentValues();
        stored.put("plays", 7);
        stored.put("comments", 3);
        stored.put("favorites", 2);
        stored.put("discovered", 5L);
        stored.put("stem_scores_version", 4);
        // Writes columns the feed does not supply, so the save below can be checked to keep them.
        ds.updateByColumnSelection("video", stored, "video_id", ID);

        VideoEntity listed = (VideoEntity) ds.getVideosToDownload().get(ID);
        assertEquals("One", listed.getTitle());
        // The recommendation has no source_id, so the listed video's source id list is empty, not
        // missing.
        assertEquals(0, listed.getSourceIds().size());
        VideoEntity video = (VideoEntity) ds.getVideo(ID);
        assertEquals("news", video.getCategoryId());
        // Thumbnail was built with 180 then 320, and these read back as height 180 and width 320.
        assertEquals(180, video.getThumbnails().get(0).getHeight());
        assertEquals(320, video.getThumbnails().get(0).getWidth());

        video.setConversionId(9L);
        // Saving again with a conversion id must update the row without losing the values set
        // through updateByColumnSelection.
        ds.saveVideo(video);
        Cursor c = ds.query("select plays, published, user_id, comments, favorites, discovered,"
                + " stem_scores_version, conversion_id from video where video_id = '" + ID + "'");
        c.moveToFirst();
        // Expected in column order: plays 7, published 1700000000 from the feed, user u1, comments
        // 3, favorites 2, discovered 5, stem_scores_version 4 and the new conversion id 9.
        assertEquals("7 1700000000 u1 3 2 5 4 9", c.getInt(0) + " " + c.getLong(1) + " " + c.getString(2) + " "
                + c.getInt(3) + " " + c.getInt(4) + " " + c.getLong(5) + " " + c.getInt(6) + " " + c.getLong(7));
        c.close();
    }

    /** A creation that fails is reported to the opener and recorded as no version, so the next open creates the tables. */
    @Test
    public void failedCreationFailsTheOpenAndIsRetried() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // An anonymous subclass replaces execTriggers with invalid SQL, so table creation
            // throws part way through.
            new DataServiceSQLiteOpenHelper(app, "retry.db", null, 1) {
                @Override
                protected void execTriggers(SQLiteDatabase db) {
                    db.execSQL("CREATE TRIGGER broken");
                }
            }.getWritableDatabase();
            // Reached only if getWritableDatabase did not throw.
            fail("the failed creation opened the database");
        } catch (SQLException expected) {
        }
        // A plain helper on the same file and version 1; opening must run creation again rather
        // than treat the database as already at version 1.
        SQLiteDatabase db = new DataServiceSQLiteOpenHelper(app, "retry.db", null, 1).getWritableDatabase();
        // Querying the video table throws if the table does not exist, so closing the cursor is
        // the whole check.
        db.query("video", null, null, null, null, null, null).close();
        db.close();
    }

    /** Tasks waiting behind the running one are counted in the write queue. */
    @Test
    public void waitingWriteTasksAreCounted() throws Exception {
        // running signals when the first task has started; release lets it finish.
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        QueueWritable.AddElement(() -> {
            running.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        });
        // Once the first task is running it is no longer waiting, so only the second task is
        // counted.
        assertTrue(running.await(10, TimeUnit.SECONDS));
        QueueWritable.AddElement(() -> { });
        // Size and busy state are read while the first task is still blocked.
        int waiting = QueueWritable.getSizeQueue();
        boolean busy = QueueWritable.isBusy();
        // Released before the assertions, so a failing one does not leave the queue's worker
        // blocked for 10 s.
        release.countDown();
        assertEquals(1, waiting);
        assertTrue(busy);
    }

    // A video rebuilt from its encoded form (which carries no thumbnails) has no thumbnail.
    @Test
    public void videoRebuiltFromItsEncodingHasNoThumbnail() {
        VideoEntity rebuilt = new VideoEntity();
        // The encoding of a video built from the id alone is read into a fresh entity.
        rebuilt.updateFrom(new VideoEntity(ID).encode());
        // Neither the best-fit lookup for 300 by 200 nor the plain thumbnail getter finds a
        // thumbnail.
        assertNull(VideoEntity.getBestThumbnail(rebuilt, 300, 200));
        assertNull(rebuilt.getThumbnail());
    }
}
