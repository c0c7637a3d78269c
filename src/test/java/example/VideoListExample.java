/*
 * VideoListActivity and TitleElement make a one-column list of stored videos, which VideoListTest
 * reuses through list() and shownTitles(). The activity places its own ListView as the only child
 * of the content view. The helpers find that ListView and read the text of each row it has laid
 * out. run() must store the videos before building the activity, because the adapter copies the
 * video list when createListAdapter is called.
 */
package example;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sytatec.au.uiframework.AutoListActivity;
import com.sytatec.au.uiframework.AutoListAdapter;
import com.sytatec.au.uiframework.ListViewElement;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdk.VideoDescriptor;
import com.sytatec.testhost.SdkHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's part of a list of the SDK's videos: an AutoListActivity over
 * getAllAvailableVideos(), one title per row (AutoListActivity refreshes it when a thumbnail
 * arrives, event service 10).
 * Run: mvn -B -q test -Dtest=VideoListExample -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the SDK against the backend stand-in, has the system download the stored videos and
 * prints the titles the list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoListExample {

	public static class VideoListActivity extends AutoListActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The ListView made here gets mAdapter, and setContentView makes it the content view's
			// first child, which list() depends on.
			mListView = new ListView(this);
			mListView.setAdapter(mAdapter);
			setContentView(mListView);
		}

		@Override
		protected AutoListAdapter<?> createListAdapter() {
			// getAllAvailableVideos gives a list of some VideoDescriptor subtype. Copying it into
			// a List<VideoDescriptor> gives the type that AutoListAdapter<VideoDescriptor> takes.
			List<VideoDescriptor> videos = new ArrayList<VideoDescriptor>(
					IncomingApiServiceLocator.getInstance().getDataAccessService().getAllAvailableVideos());
			return new AutoListAdapter<VideoDescriptor>(this, videos) {
				@Override
				protected ListViewElement<VideoDescriptor> createListElement(int position, VideoDescriptor video) {
					return new TitleElement(mContext, video);
				}
			};
		}
	}

	public static class TitleElement extends ListViewElement<VideoDescriptor> {
		/**
		 * Public so that shownTitles and VideoListTest can read the row's text.
		 */
		public final TextView mTitle;

		public TitleElement(Context context, VideoDescriptor video) {
			super(context, video);
			mTitle = new TextView(context);
			addView(mTitle);
		}

		@Override
		protected void bindData() {
			mTitle.setText(mUnderlyingItem.getTitle());
		}
	}

	public static ListView list(VideoListActivity activity) {
		// The cast holds only while the content view's first child is the ListView set in
		// onCreate.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The titles the activity's list shows. */
	public static List<String> shownTitles(VideoListActivity activity) {
		ListView list = list(activity);
		List<String> titles = new ArrayList<String>();
		// getChildCount counts the row views the ListView has created, which are the rows it laid
		// out on screen, not every item of the adapter.
		for (int i = 0; i < list.getChildCount(); i++) {
			titles.add(((TitleElement) list.getChildAt(i)).mTitle.getText().toString());
		}
		return titles;
	}

	@Test
	public void run() throws Exception {
		SdkHost.start();
		SdkHost.downloadAll();
		// setup() takes the activity through create, start, resume and becoming visible, so the
		// list has laid out its rows before they are read.
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		for (String title : shownTitles(activity)) {
			System.out.println(title);
		}
	}
}
