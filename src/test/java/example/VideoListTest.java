package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.widget.ListView;

import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdk.VideoDescriptor;
import com.sytatec.testhost.SdkHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

	@Test
	public void listShowsStoredTitlesAndRefreshesWhenAThumbnailArrives() throws Exception {
		SdkHost.start();
		SdkHost.finishDownloads();
		List<? extends VideoDescriptor> videos = IncomingApiServiceLocator.getInstance().getDataAccessService().getAllAvailableVideos();
		List<String> titles = new ArrayList<String>();
		for (VideoDescriptor video : videos) {
			titles.add(video.getTitle());
		}
		VideoListExample.VideoListActivity activity = Robolectric.buildActivity(VideoListExample.VideoListActivity.class).setup().get();
		assertTrue(titles.size() > 0);
		assertEquals(titles, VideoListExample.shownTitles(activity));

		final AtomicInteger refreshes = new AtomicInteger();
		VideoListExample.list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes.incrementAndGet();
			}
		});
		// Without its thumbnail file the video fetches it again; the arrival is event service 10.
		UnifiedVideoDescriptor shown = (UnifiedVideoDescriptor) videos.get(0);
		new File(Thumbnail.getThumbnailFile(shown, VideoEntity.getBestThumbnail(shown, 300, 200))).delete();
		shown.getThumbnail();
		assertTrue(SdkHost.waitFor(() -> refreshes.get() > 0, 10000));
	}
}
