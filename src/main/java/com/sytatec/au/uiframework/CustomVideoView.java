/*
 * A VideoView that turns media player callbacks and its own start, pause and seek calls into
 * playback reports on a VideoPlaybackEventService listener. It also tells its
 * BaseVideoPlayerActivity when playback completes. Seeks are found by polling: while the view is
 * attached to a window, it posts a monitor event to itself every SEEK_CHECK_INTERVAL, and each
 * tick checks whether seekTo was called since the tick before. Reports and the completion hand-off
 * are skipped while the listener or the activity is null. Every constructor takes the event
 * manager from ServiceBroker, so the broker must exist before the view is built.
 */
package com.sytatec.au.uiframework;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.pvnsdk.VideoPlaybackEventService;

public class CustomVideoView extends VideoView implements MediaPlayer.OnCompletionListener, 
	EventListener, View.OnAttachStateChangeListener 
{
	private static final String TAG = CustomVideoView.class.getSimpleName();
	/**
	 * The delay passed to postEventAfter between two seek checks.
	 */
	private static final int SEEK_CHECK_INTERVAL = 250;

	private VideoPlaybackEventService mListener;
	private UnifiedVideoDescriptor mVideo;
	private BaseVideoPlayerActivity mVideoActivity;
	private EventManager mEventManager;
	/**
	 * True from the tick that reported a pause for a seek until the tick that reports play again.
	 */
	private boolean mIsSeeking = false;
	/**
	 * Set by seekTo and cleared on each monitor tick while a listener is set.
	 */
	private boolean mSeekSeenInLastInertval = false;
	/**
	 * Limits the stop report and the activity hand-off to one per view instance.
	 */
	private boolean mHasBeenCompleted = false;
	/**
	 * Set when a pause is reported, so the next start reports play at the current position instead
	 * of a new start.
	 */
	private boolean mPauseReported = false;
	
	public CustomVideoView(Context context) 
	{
		super(context);
		init();
	}

	public CustomVideoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init();
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() 
	{
		setOnCompletionListener(this);
		addOnAttachStateChangeListener(this);
		mEventManager = ServiceBroker.getInstance().getEventManager();
	}

	public void setVideo(UnifiedVideoDescriptor pVideo) 
	{
		mVideo = pVideo;
		String localPath = mVideo.getLocalUri();
		// Without a local URI no video URI is set on the view.
		if(localPath != null) 
		{
			Uri localPathURI = Uri.parse(mVideo.getLocalUri());
			setVideoURI(localPathURI);
		}
	}	

	/**
	 * Set the listener for video playing and pausing events.
	 */
	public void setPlayPauseListener(VideoPlaybackEventService listener) 
	{
		this.mListener = listener;
	}

	public void onCompleted(VideoPlaybackEventService.VIDEO_PLAYBACK_COMPLETION_ACTION actionReason, int currentPositionMillis) 
	{
		if (mListener != null) 
		{
			mListener.onStop(mVideo, actionReason, currentPositionMillis);
		}
	}

	@Override
	public void pause() 
	{
		super.pause();
		// A pause is reported only when a listener is set, so without one mPauseReported stays
		// false.
		if(mListener != null) 
		{
			int currentPosition = this.getCurrentPosition();
			mListener.onPause(mVideo, currentPosition);
			mPauseReported = true;
		}
	}

	@Override
	public void start() 
	{
		// isPlaying is read after super.start(). So the onStart and onPlay-at-0 pair is reported
		// only while the player is not yet playing, and a start while already playing reports
		// nothing.
		super.start();
		// A resume after a reported pause reports a play, as the seek check does
		if(mListener != null && mPauseReported)
		{
			mListener.onPlay(mVideo, this.getCurrentPosition(), 0.001d);
			mPauseReported = false;
		}
		else if(mListener != null && !this.isPlaying())
		{
			mListener.onStart(mVideo);
			mListener.onPlay(mVideo, 0, 0.001d);
		}
	}

	public void onCompletion(MediaPlayer mp) 
	{
		// guard against repeated completion calls
		if(!mHasBeenCompleted) 
		{
			// The flag is set before any report, so a second completion callback only logs.
			mHasBeenCompleted = true;
			
			if(mListener != null) 
			{
	    		mListener.onStop(mVideo, VideoPlaybackEventService.VIDEO_PLAYBACK_COMPLETION_ACTION.COMPLETE, this.getCurrentPosition());
			}
			
			// The activity then launches its close target. Without setVideoActivity, only the stop
			// is reported.
			if(mVideoActivity != null) 
			{
				mVideoActivity.completeVideoViewing();
			}
		}
		else 
		{
			if (LogIncoming.SHOW_DEBUG)
			{
				LogIncoming.w(TAG, "Double call to onCompletion");
			}
		}
	}

	@Override
	public void seekTo(int newPosistionMs) 
	{
		// This only sets a flag; the pause or play report waits for the next monitor tick.
		super.seekTo(newPosistionMs);
		
		// a seek has been performed
		mSeekSeenInLastInertval = true;
	}

	public void setVideoActivity(BaseVideoPlayerActivity videoViewPlayer) 
	{
		this.mVideoActivity = videoViewPlayer;
	}

	public void onEvent(int service, int action, Object data) 
	{
		switch(service) 
		{
		// Trace: a seekTo before tick 1 reports a pause and sets mIsSeeking. Another seek before
		// tick 2 reports nothing. No seek before tick 3 reports play at the current position and
		// clears mIsSeeking. The event is posted again whether or not a listener is set, so
		// polling goes on while attached.
		case EventTypes.VIDEO_PLAYER_SEEK_MONITOR:
			if(mListener != null) 
			{
				// report a pause when seeking starts and a play when it has stopped
				if(!mIsSeeking && mSeekSeenInLastInertval) 
				{
					mListener.onPause(mVideo, this.getCurrentPosition());
					mIsSeeking = true;
				}
				else if(mIsSeeking && !mSeekSeenInLastInertval) 
				{
					mListener.onPlay(mVideo, this.getCurrentPosition(), 0.001d);
					mIsSeeking = false;
				}
				mSeekSeenInLastInertval = false;
			}
			
			// reschedule
			mEventManager.postEventAfter(SEEK_CHECK_INTERVAL, 
					EventTypes.VIDEO_PLAYER_SEEK_MONITOR, 0, null);
			break;
		}
	}

	public void onViewAttachedToWindow(View v) 
	{
		// The listener is added before the first post, so the first tick reaches onEvent.
		mEventManager.addEventListener(this, EventTypes.VIDEO_PLAYER_SEEK_MONITOR);
		
		// start polling for seek events
		mEventManager.postEventAfter(SEEK_CHECK_INTERVAL, 
				EventTypes.VIDEO_PLAYER_SEEK_MONITOR, 0, null);
	}

	/**
	 * Attaching again registers once more and starts a new poll chain.
	 */
	public void onViewDetachedFromWindow(View v) 
	{
		// we remove ourselves so the event fires no more
		mEventManager.removeEventListener(this);
	}

}
