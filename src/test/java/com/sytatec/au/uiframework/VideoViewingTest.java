package com.sytatec.au.uiframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.testhost.SdkHost;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoViewingTest.UnpreparedVideoView.class)
public class VideoViewingTest {

	/** As on a device while the player's surface is not yet ready: start() only sets the target state. */
	@Implements(VideoView.class)
	public static class UnpreparedVideoView extends ShadowVideoView {
		@Implementation
		protected boolean isPlaying() {
			return false;
		}
	}

	@Test
	public void playPauseAndLeaveCompletesSensation39() throws Exception {
		ServiceBroker broker = SdkHost.start();
		SdkHost.finishDownloads();
		UnifiedVideoDescriptor video = storedVideo();
		ActivityController<VideoViewPlayer> player = Robolectric.buildActivity(VideoViewPlayer.class, playerIntent(VideoViewPlayer.class, video)).setup();
		ViewGroup content = player.get().findViewById(android.R.id.content);
		CustomVideoView view = (CustomVideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(video.getLocalUri(), shadowOf(view).getVideoURIString());

		view.pause();
		player.pause();

		Map<String, Object> end = completedSensation39(broker, video);
		assertEquals(video.getVideo_id(), end.get("video_id"));
		assertEquals(1, ((Number) end.get("watch_action")).intValue()); // USER_ABORTED
		assertEquals(1, ((List<?>) end.get("watch_cue")).size());
		assertEquals("[0]", String.valueOf(end.get("watch_start")));
		assertEquals("[0, 0]", String.valueOf(end.get("watch_end")));
		assertEquals(2, ((List<?>) end.get("watch_data")).size());
		assertNotNull(end.get("context"));
	}

	@Test
	public void simplePlayerCompletesSensation39WhenTheViewerReturns() throws Exception {
		ServiceBroker broker = SdkHost.start();
		SdkHost.finishDownloads();
		UnifiedVideoDescriptor video = storedVideo();
		SimpleVideoPlayerActivity player = Robolectric.buildActivity(SimpleVideoPlayerActivity.class, playerIntent(SimpleVideoPlayerActivity.class, video)).setup().get();
		Intent viewer = shadowOf(player).getNextStartedActivity();

		shadowOf(player).receiveResult(viewer, Activity.RESULT_OK, null);

		Map<String, Object> end = completedSensation39(broker, video);
		assertEquals(0, ((Number) end.get("watch_action")).intValue()); // COMPLETE
	}

	private static UnifiedVideoDescriptor storedVideo() {
		UnifiedVideoDescriptor video = (UnifiedVideoDescriptor) IncomingApiServiceLocator.getInstance()
				.getDataAccessService().getAllAvailableVideos().get(0);
		return video;
	}

	private static Intent playerIntent(Class<?> player, UnifiedVideoDescriptor video) {
		return new Intent(RuntimeEnvironment.getApplication(), player)
				.putExtra("video", new EncodableParcelable<UnifiedVideoDescriptor>(video));
	}

	private static Map<String, Object> completedSensation39(ServiceBroker broker, UnifiedVideoDescriptor video) throws Exception {
		final DataService data = (DataService) broker.getService("com.sytatec.au.database.DataServiceSDK");
		final String[] args = {video.getVideo_id(), "39"};
		final String where = "recording_identifier = ? AND event_type = ? AND end_data IS NOT NULL";
		SdkHost.waitFor(() -> {
			Cursor c = data.queryAllColumns("newsensation", where, args);
			try { return c.getCount() == 1; } finally { c.close(); }
		}, 40000); // the context fetch samples activities for 25 s
		Cursor c = data.queryAllColumns("newsensation", where, args);
		try {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return EncodingUtils.deserializeMap(c.getString(c.getColumnIndexOrThrow("end_data")), null);
		} finally {
			c.close();
		}
	}
}
