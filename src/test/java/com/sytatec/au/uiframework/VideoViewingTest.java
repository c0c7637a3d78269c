/*
 * Drives video playback through the SDK's player activities and through VideoPlaybackEventService.
 * The tests then read the completed "sensation 39" rows from the SDK database to check what each
 * viewing recorded. Each test starts the SDK and downloads the stored videos through SdkHost,
 * builds a player activity with an intent carrying the video, and acts on the player. It then
 * polls the newsensation table until the expected number of rows have end data. The
 * UnpreparedVideoView shadow makes the activity's VideoView report not playing and a position the
 * test sets.
 */
package com.sytatec.au.uiframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdk.VideoDescriptor;
import com.sytatec.pvnsdk.VideoPlaybackEventService;
import com.sytatec.pvnsdkimpl.VideoPlaybackEventServiceImpl;
import com.sytatec.testhost.SdkHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoViewingTest.UnpreparedVideoView.class)
public class VideoViewingTest {

	/**
	 * As on a device while the player's surface is not yet ready: start() only sets the target
	 * state. The playback position is the one the test sets.
	 */
	@Implements(VideoView.class)
	public static class UnpreparedVideoView extends ShadowVideoView {
		/**
		 * Static and shared by every VideoView under the shadow, so a test that changes it must
		 * set it back to 0.
		 */
		static int sPositionMs;

		@Implementation
		protected boolean isPlaying() {
			// Always false, so playback state comes only from the calls the test makes and never
			// from a running player.
			return false;
		}

		@Implementation
		protected int getCurrentPosition() {
			return sPositionMs;
		}
	}

	@Test
	public void playPauseAndLeaveCompletesSensation39() throws Exception {
		ServiceBroker broker = SdkHost.start();
		SdkHost.downloadAll();
		UnifiedVideoDescriptor video = storedVideo();
		ActivityController<VideoViewPlayer> player = Robolectric.buildActivity(VideoViewPlayer.class, playerIntent(VideoViewPlayer.class, video)).setup();
		ViewGroup content = player.get().findViewById(android.R.id.content);
		// The CustomVideoView is reached as the first child of the first child of the activity's
		// content view. A change to the player's layout breaks this lookup.
		CustomVideoView view = (CustomVideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(video.getLocalUri(), shadowOf(view).getVideoURIString());

		// The view is paused at position 0, then the activity is paused. Leaving the activity ends
		// the viewing as user-aborted.
		view.pause();
		player.pause();

		Map<String, Object> end = completedSensation39(broker, video);
		assertEquals(video.getVideo_id(), end.get("video_id"));
		assertEquals(1, ((Number) end.get("watch_action")).intValue()); // USER_ABORTED
		assertEquals(1, ((List<?>) end.get("watch_cue")).size());
		// One segment from 0 to 0 s, so watch_start has one entry. watch_end has two, and
		// watch_data has two as well.
		assertEquals("[0]", String.valueOf(end.get("watch_start")));
		assertEquals("[0, 0]", String.valueOf(end.get("watch_end")));
		assertEquals(2, ((List<?>) end.get("watch_data")).size());
		assertNotNull(end.get("context"));
	}

	/**
	 * One video watched at its bitrate, then another paused at 20 s, resumed and left at 27 s, then
	 * watched again: each segment is counted from its own start to its end at the second video's
	 * bitrate, and each viewing completes its own sensation.
	 */
	@Test
	public void eachViewingCountsWhatWasWatched() throws Exception {
		ServiceBroker broker = SdkHost.start();
		SdkHost.downloadAll();
		List<? extends VideoDescriptor> videos = IncomingApiServiceLocator.getInstance().getDataAccessService().getAllAvailableVideos();
		UnifiedVideoDescriptor first = (UnifiedVideoDescriptor) videos.get(0);
		UnifiedVideoDescriptor second = (UnifiedVideoDescriptor) videos.get(1);
		// Each file reports its own bitrate, so the data counted for a segment shows which video's
		// bitrate was used.
		bitrate(first, 1200000);
		bitrate(second, 3000000);
		VideoPlaybackEventService playback = IncomingApiServiceLocator.getInstance().getVideoPlaybackEventService();
		playback.onStart(first);
		playback.onPlay(first, 0, 0.001);
		// The first video is completed directly through the event service after 10000 ms.
		playback.onStop(first, VideoPlaybackEventService.VIDEO_PLAYBACK_COMPLETION_ACTION.COMPLETE, 10000);

		ActivityController<VideoViewPlayer> player = Robolectric.buildActivity(VideoViewPlayer.class, playerIntent(VideoViewPlayer.class, second)).setup();
		ViewGroup content = player.get().findViewById(android.R.id.content);
		CustomVideoView view = (CustomVideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		// The finally block puts the shared static position back even when an assertion or call
		// fails.
		try {
			UnpreparedVideoView.sPositionMs = 20000;
			view.pause();
			// The pause at 20000 ms closes the first segment [0, 20], and this start opens the
			// next one at 20 s.
			view.start(); // resumed from the MediaController
			UnpreparedVideoView.sPositionMs = 27000;
			// The activity pause at 27000 ms closes the second segment [20, 27].
			player.pause();
		} finally {
			UnpreparedVideoView.sPositionMs = 0;
		}
		Map<String, Object> end = completedSensations39(broker, second, 1).get(0);
		assertEquals("[0, 20]", String.valueOf(end.get("watch_start")));
		assertEquals("[20, 27]", String.valueOf(end.get("watch_end")));
		// Segments of 20 s and 27 − 20 = 7 s, both at the second video's 3000000 bit/s.
		assertEquals(Arrays.asList(VideoPlaybackEventServiceImpl.getDataWatchedMB(20, 3000000),
				VideoPlaybackEventServiceImpl.getDataWatchedMB(7, 3000000)), end.get("watch_data"));

		playback.onStart(second);
		playback.onPlay(second, 0, 0.001);
		// A second viewing of the same video ends at 5000 ms, giving watch_end [5]. The earlier
		// row still holds [20, 27].
		playback.onStop(second, VideoPlaybackEventService.VIDEO_PLAYBACK_COMPLETION_ACTION.COMPLETE, 5000);
		List<Map<String, Object>> ends = completedSensations39(broker, second, 2);
		assertEquals("[20, 27]", String.valueOf(ends.get(0).get("watch_end")));
		assertEquals("[5]", String.valueOf(ends.get(1).get("watch_end")));
	}

	@Test
	public void simplePlayerCompletesSensation39WhenTheViewerReturns() throws Exception {
		ServiceBroker broker = SdkHost.start();
		SdkHost.downloadAll();
		UnifiedVideoDescriptor video = storedVideo();
		SimpleVideoPlayerActivity player = Robolectric.buildActivity(SimpleVideoPlayerActivity.class, playerIntent(SimpleVideoPlayerActivity.class, video)).setup().get();
		// SimpleVideoPlayerActivity hands the video to another activity, and the intent it started
		// is read here.
		Intent viewer = shadowOf(player).getNextStartedActivity();

		// The viewer returning RESULT_OK is what completes the viewing.
		shadowOf(player).receiveResult(viewer, Activity.RESULT_OK, null);

		Map<String, Object> end = completedSensation39(broker, video);
		assertEquals(0, ((Number) end.get("watch_action")).intValue()); // COMPLETE
	}

	/** A local URI that is a plain absolute path, as VideoDescriptor.getLocalUri describes it, reaches the viewer as a file URI. */
	@Test
	public void simplePlayerHandsAPlainPathToTheViewerAsAFileUri() throws Exception {
		SdkHost.start();
		SdkHost.downloadAll();
		UnifiedVideoDescriptor video = storedVideo();
		File file = video.getVideoFile();
		// This replaces the stored local URI with a bare absolute path, which the player must turn
		// into a file URI.
		video.setLocalUri(file.getAbsolutePath());
		SimpleVideoPlayerActivity player = Robolectric.buildActivity(SimpleVideoPlayerActivity.class, playerIntent(SimpleVideoPlayerActivity.class, video)).setup().get();

		assertEquals(Uri.fromFile(file), shadowOf(player).getNextStartedActivity().getData());
	}

	private static UnifiedVideoDescriptor storedVideo() {
		// The first of the videos available after downloadAll. The cast holds only for the SDK's
		// own descriptor type.
		UnifiedVideoDescriptor video = (UnifiedVideoDescriptor) IncomingApiServiceLocator.getInstance()
				.getDataAccessService().getAllAvailableVideos().get(0);
		return video;
	}

	private static Intent playerIntent(Class<?> player, UnifiedVideoDescriptor video) {
		return new Intent(RuntimeEnvironment.getApplication(), player)
				.putExtra("video", new EncodableParcelable<UnifiedVideoDescriptor>(video));
	}

	/** The video's file answers its bitrate to MediaMetadataRetriever. */
	private static void bitrate(UnifiedVideoDescriptor video, int bitsPerSecond) {
		// The metadata is keyed on a DataSource built from the same local URI the player opens.
		// Any other URI for the file gets no bitrate.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
				Uri.parse(video.getLocalUri())), MediaMetadataRetriever.METADATA_KEY_BITRATE, String.valueOf(bitsPerSecond));
	}

	private static Map<String, Object> completedSensation39(ServiceBroker broker, UnifiedVideoDescriptor video) throws Exception {
		return completedSensations39(broker, video, 1).get(0);
	}

	/** The end data of the video's completed sensations 39, in the order they were begun, once there are n. */
	private static List<Map<String, Object>> completedSensations39(ServiceBroker broker, UnifiedVideoDescriptor video, int n) throws Exception {
		// Looked up by service name string, not by a ServiceBroker constant.
		final DataService data = (DataService) broker.getService("com.sytatec.au.database.DataServiceSDK");
		final String[] args = {video.getVideo_id(), "39"};
		final String where = "recording_identifier = ? AND event_type = ? AND end_data IS NOT NULL";
		// The wait waits for the exact count n, not at least n, and its result is ignored. The
		// assertEquals after it reports a timeout as a count mismatch.
		SdkHost.waitFor(() -> {
			Cursor c = data.queryAllColumns("newsensation", where, args);
			try { return c.getCount() == n; } finally { c.close(); }
		}, 40000); // the context fetch samples activities for 25 s
		Cursor c = data.queryAllColumns("newsensation", where, args);
		try {
			assertEquals(n, c.getCount());
			List<Map<String, Object>> ends = new ArrayList<>();
			while (c.moveToNext()) {
				// Each row's end_data is an encoded map, decoded here into the field values the
				// tests assert on.
				ends.add(EncodingUtils.deserializeMap(c.getString(c.getColumnIndexOrThrow("end_data")), null));
			}
			return ends;
		} finally {
			c.close();
		}
	}
}
