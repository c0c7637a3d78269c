package com.sytatec.au.uiframework;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.pvnsdk.VideoPlaybackEventService;

/**
 * Playback is handed to an external viewer, and its return is treated as the end of viewing.
 */
public class SimpleVideoPlayerActivity extends BaseVideoPlayerActivity 
{

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type is always video/mp4, whatever the file is. The local URI may be a plain
		// path or a file URI; the viewer gets a file URI.
		intent.setDataAndType(Uri.fromFile(mVideo.getVideoFile()), "video/mp4");
		mVideoListener.onStart(mVideo);
		mVideoListener.onPlay(mVideo, 0, 0.001d);
		// Request code 1 is never checked; any result completes the viewing.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (LogIncoming.SHOW_DEBUG)
		{
			LogIncoming.e(SimpleVideoPlayerActivity.class.getSimpleName(), "Got activity result " + resultCode + " with " + data);
		}
		
		// The stop is reported at the full duration because the external viewer's position is not
		// known here.
		mVideoListener.onStop(mVideo, VideoPlaybackEventService.VIDEO_PLAYBACK_COMPLETION_ACTION.COMPLETE, (int) mVideo.getDurationMillis());
		completeVideoViewing();
		finish();
	}

}
