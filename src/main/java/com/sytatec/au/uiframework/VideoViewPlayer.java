/*
 * Shows the given video full screen in a CustomVideoView with standard media controls. The view
 * reports playback to mVideoListener and to this activity, and onPause reports a user abort at the
 * current position.
 */
package com.sytatec.au.uiframework;

import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;

import com.sytatec.pvnsdk.VideoPlaybackEventService;

/**
 * The default player, loaded by name in PushVideoAppRunner.configure(): plays the "video" extra in
 * a CustomVideoView, which reports the playback and completes the viewing.
 */
public class VideoViewPlayer extends BaseVideoPlayerActivity 
{
	private CustomVideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The base class has already called finish() when no video was given.
		if(mVideo == null) 
		{
			return;
		}

		FrameLayout layout = new FrameLayout(this);
		mVideoView = new CustomVideoView(this);
		layout.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(layout);

		// The controller, video, listener and activity are all set before start, so playback
		// begins with its reporting already wired.
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setVideo(mVideo);
		mVideoView.setPlayPauseListener(mVideoListener);
		mVideoView.setVideoActivity(this);
		mVideoView.start();
	}

	@Override
	protected void onPause() 
	{
		// The player is started with NO_HISTORY, so leaving it ends the viewing. After a
		// completed playback the service has no open viewing and ignores this stop.
		if(mVideoView != null) 
		{
			// Reached only when onCreate built the view; the position sent is where playback stood
			// as the activity left the foreground.
			mVideoView.onCompleted(VideoPlaybackEventService.VIDEO_PLAYBACK_COMPLETION_ACTION.USER_ABORTED, 
					mVideoView.getCurrentPosition());
		}
		super.onPause();
	}
}
