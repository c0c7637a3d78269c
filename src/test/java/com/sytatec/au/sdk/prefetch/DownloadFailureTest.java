package com.sytatec.au.sdk.prefetch;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.VideoEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadFailureTest {

    @After
    public void tearDown() {
        ServiceBroker.exit();
    }

    // A failed download marks the video failed and counts the failure.
    @Test
    public void failedDownloadIsCounted() throws Exception {
        ServiceBroker broker = new ServiceBroker();
        broker.init(RuntimeEnvironment.getApplication());
        DataService ds = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        PushVideoDownloadService downloads = (PushVideoDownloadService) broker.getService(ServiceBroker.SERVICE_PUSH_VIDEO_DOWNLOAD);
        List<VideoEntity> videos = new ArrayList<>();
        videos.add(new VideoEntity("custom:f1"));
        ds.insertNewVideoInDatabase(videos, false);

        downloads.processDownloadFailure(PushVideoDownloadService.ERROR_SCRAPING_REDIRECTION_FAILED, ds.getVideo("custom:f1"));

        String row = "";
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end && !row.equals("2 1"); Thread.sleep(50)) {
            Cursor c = ds.query("select prefetch_status, nb_failed_fetch from video where video_id = 'custom:f1'");
            c.moveToFirst();
            row = c.getInt(0) + " " + c.getInt(1);
            c.close();
        }
        assertEquals("2 1", row);
    }
}
