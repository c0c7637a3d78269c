/*
 * Two checks of the list classes from VideoListExample against videos the SDK has stored. The
 * first checks that the rows show the stored titles in stored order and that the adapter reports a
 * change when a thumbnail is fetched again. The second checks that a TitlesFragment re-created
 * with its activity still has one row per stored video. Each test starts the SDK and downloads
 * every video first, because both adapters copy the video list when they are created.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.uiframework.AutoListAdapter;
import com.sytatec.au.uiframework.AutoListFragment;
import com.sytatec.au.uiframework.ListViewElement;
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
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

	@Test
	public void listShowsStoredTitlesAndRefreshesWhenAThumbnailArrives() throws Exception {
		SdkHost.start();
		SdkHost.downloadAll();
		List<? extends VideoDescriptor> videos = IncomingApiServiceLocator.getInstance().getDataAccessService().getAllAvailableVideos();
		List<String> titles = new ArrayList<String>();
		for (VideoDescriptor video : videos) {
			titles.add(video.getTitle());
		}
		VideoListExample.VideoListActivity activity = Robolectric.buildActivity(VideoListExample.VideoListActivity.class).setup().get();
		// The non-empty check keeps the equality below from passing on two empty lists.
		assertTrue(titles.size() > 0);
		assertEquals(titles, VideoListExample.shownTitles(activity));

		final AtomicInteger refreshes = new AtomicInteger();
		// Registered after setup(), so only changes after the first display are counted. The
		// AtomicInteger is one counter that both the observer and the waitFor condition can reach.
		VideoListExample.list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes.incrementAndGet();
			}
		});
		// Without its thumbnail file the video fetches it again; the arrival is event service 10.
		UnifiedVideoDescriptor shown = (UnifiedVideoDescriptor) videos.get(0);
		// The path is the file of the thumbnail VideoEntity picks for 300 by 200. The result of
		// delete is not checked.
		new File(Thumbnail.getThumbnailFile(shown, VideoEntity.getBestThumbnail(shown, 300, 200))).delete();
		shown.getThumbnail();
		// waitFor's result is asserted, so a refresh not seen within the limit of 10000 fails the
		// test.
		assertTrue(SdkHost.waitFor(() -> refreshes.get() > 0, 10000));
	}

	/** A list fragment over the stored videos, with the list layout of the platform. */
	public static class TitlesFragment extends AutoListFragment<VideoDescriptor> {
		/**
		 * Android re-creates a fragment by reflection through its public no-argument constructor,
		 * so without this one recreate() would fail.
		 */
		public TitlesFragment() {
		}

		/**
		 * The layout and list ids reach only the instance built here. The re-created fragment
		 * comes from the no-argument constructor, and the test then checks that its list is still
		 * found under android.R.id.list.
		 */
		TitlesFragment(int layoutId, int listId) {
			super(layoutId, listId);
		}

		@Override
		protected AutoListAdapter<VideoDescriptor> createListAdapter() {
			List<VideoDescriptor> videos = new ArrayList<VideoDescriptor>(
					IncomingApiServiceLocator.getInstance().getDataAccessService().getAllAvailableVideos());
			// getActivity() serves as the context, so the adapter can only be made while the
			// fragment is attached.
			return new AutoListAdapter<VideoDescriptor>(getActivity(), videos) {
				@Override
				protected ListViewElement<VideoDescriptor> createListElement(int position, VideoDescriptor video) {
					return new VideoListExample.TitleElement(mContext, video);
				}
			};
		}
	}

	/** The system re-creates the fragment (as after a rotation) through its no-argument constructor. */
	@Test
	public void recreatedFragmentShowsTheList() throws Exception {
		SdkHost.start();
		SdkHost.downloadAll();
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new TitlesFragment(android.R.layout.list_content, android.R.id.list)).commitNow();

		// recreate() destroys the activity and builds a new one from its saved state. The
		// FragmentManager restores the fragment into the same container.
		host.recreate();

		Fragment recreated = host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		ListView list = recreated.getView().findViewById(android.R.id.list);
		assertEquals(IncomingApiServiceLocator.getInstance().getDataAccessService().getAllAvailableVideos().size(),
				list.getAdapter().getCount());
	}
}
