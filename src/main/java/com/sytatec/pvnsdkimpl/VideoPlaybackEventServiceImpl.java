package com.sytatec.pvnsdkimpl;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.prefetch.VideoMetaData;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdk.VideoDescriptor;
import com.sytatec.pvnsdk.VideoPlaybackEventService;

import java.util.List;

/**
 *	Allows that update the web front end with video playback data.
 * Information would consist of the start, stop and pop up events
 * that are triggered for a particular video.
 */
public class VideoPlaybackEventServiceImpl implements VideoPlaybackEventService {
	/**
	 * Tagged with the interface's simple name, so log filters must use
	 * "VideoPlaybackEventService", not the Impl class name.
	 */
	private final static String TAG = VideoPlaybackEventService.class.getSimpleName();

	/**
	 * Used to update the backend side with user events
	 */
	private SensationService mSensationSerivce;
	
	/**
	 * The accumulation of data as the playback progresses.
	 * This information should be reported to the backend when the video playback ends
	 */
	private SensationBuilder mCompletionBuilder;

	/**
	 * Keeps track of bitrate to avoid repeated lookups
	 */
	private int mBitrate;
	
	/**
	 * Below the supported API level mSensationSerivce stays null. Every callback returns before
	 * using it.
	 */
	public VideoPlaybackEventServiceImpl() {
		if (IncomingApiServiceLocator.isApiLevelSupported()){
			mSensationSerivce = (SensationService) ServiceBroker.getInstance().getService("com.sytatec.au.sdk.analytics.sensation.SensationService");
		}
	}

	/**
	 * Initializes the playstate and posts the sensation
	 * @param video The video being played back
	 */
	@Override
	public void onStart(VideoDescriptor video) {
		if (!IncomingApiServiceLocator.isApiLevelSupported()){
			return;
		}
		if (LogIncoming.SHOW_DEBUG) LogIncoming.d(TAG, "onStart() for " + video.getTitle());
		if (mCompletionBuilder != null && LogIncoming.SHOW_DEBUG) {
			LogIncoming.w(TAG, "onStart() called when another playback lifecycle is incomplete. Ignoring previous video: " + video.getTitle());
		}
		// A new onStart replaces any unfinished builder without completing it, so the earlier
		// playback's data is never reported.
		mSensationSerivce.beginSensation39((UnifiedVideoDescriptor) video);
		// The bitrate is looked up again for each viewing.
		mBitrate = 0;
		// A non-null builder marks a playback in progress. onPlay, onPause and onStop are ignored
		// while it is null.
		mCompletionBuilder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT);
	}

	@Override
	public void onPlay(VideoDescriptor video, int currentPositionMillis, double cuePointTimeSeconds) {
		if (!IncomingApiServiceLocator.isApiLevelSupported()){
			return;
		}
		if (mCompletionBuilder == null) {
			if (LogIncoming.SHOW_DEBUG) LogIncoming.w(TAG, "onPlay() called without corresponding onStart(). Ignoring "
				+ video.getTitle());
			return;
		}
		if (LogIncoming.SHOW_DEBUG) LogIncoming.d(TAG, "onPlay() for " + video.getTitle() + " at " + currentPositionMillis);
		// Each play appends one cue time and one watch start, so those two arrays grow in step.
		addCueTime(cuePointTimeSeconds);
		addWatchStart(currentPositionMillis);
		if (LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "Recording play at " + currentPositionMillis + " for " + video.getTitle());
	}

	@Override
	public void onPause(VideoDescriptor video, int currentPositionMS) {
		if (!IncomingApiServiceLocator.isApiLevelSupported()){
			return;
		}
		if (mCompletionBuilder == null) {
			if (LogIncoming.SHOW_DEBUG) LogIncoming.w(TAG, "onPause() called without corresponding onStart(). Ignoring "
				+ video.getTitle());
			return;
		}
		if (LogIncoming.SHOW_DEBUG) LogIncoming.d(TAG, "onPause() for " + video.getTitle() + " at " + currentPositionMS);
		if (LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "Recording pause at " + currentPositionMS + " for " + video.getTitle());
		final int bitrate = getBitrate((UnifiedVideoDescriptor) video);
		final List<Integer> watchStarts = (List<Integer>) mCompletionBuilder.sensationData().get(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_START.getApiKey());
		if (watchStarts == null || watchStarts.isEmpty()) {
			if (LogIncoming.SHOW_DEBUG) LogIncoming.w(TAG, "onPause() - No watch start data recorded.");
		} else {
			// Measures only the segment since the latest play. Example: a last start of 30 s and a
			// pause at 95,500 ms give 95 - 30 = 65 s.
			final Integer watchStartSec = watchStarts.get(watchStarts.size()-1);
			final int timeWatchedSec = currentPositionMS/1000 - watchStartSec;
			addDataWatched(getDataWatchedMB(timeWatchedSec,bitrate));
		}
		// Appended even when no start was recorded, so WATCH_END can hold more entries than
		// WATCH_START.
		addWatchEnd(currentPositionMS);
	}

	@Override	
	public void onStop(VideoDescriptor video, VIDEO_PLAYBACK_COMPLETION_ACTION action, int currentPositionMillis) {
		if (!IncomingApiServiceLocator.isApiLevelSupported()){
			return;
		}
		if (mCompletionBuilder == null) {
			if (LogIncoming.SHOW_DEBUG) LogIncoming.w(TAG, "onStop() called without corresponding onStart(). Ignoring "
				+ video.getTitle());
			return;
		}
		if (LogIncoming.SHOW_DEBUG) LogIncoming.d(TAG, "onStop() called for " + video.getTitle() + " with action " + action + " at " + currentPositionMillis);
		// Unlike onPause, the end is recorded here before the data figure is added.
		addWatchEnd(currentPositionMillis);
		final int bitrate = getBitrate((UnifiedVideoDescriptor) video);
		final List<Integer> watchStarts = (List<Integer>) mCompletionBuilder.sensationData().get(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_START.getApiKey());
		if (watchStarts == null || watchStarts.isEmpty()) {
			if (LogIncoming.SHOW_DEBUG) LogIncoming.w(TAG, "onStop() - No watch start data recorded.");
		} else {
			final Integer watchStartSec = watchStarts.get(watchStarts.size()-1);
			final int timeWatchedSec = currentPositionMillis/1000 - watchStartSec;
			addDataWatched(getDataWatchedMB(timeWatchedSec,bitrate));
		}
		mSensationSerivce.completeSensation39((UnifiedVideoDescriptor) video, mCompletionBuilder, action);
		// Clearing the builder ends the lifecycle. Further callbacks are ignored until the next
		// onStart.
		mCompletionBuilder = null;
	}

	/**
	 * Add the cue time to the playback information
	 * @param cueTimeSeconds The seconds between when the user sees a video and views it.
	 */
	private void addCueTime(double cueTimeSeconds){
		mCompletionBuilder.addArrayField(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_CUE, cueTimeSeconds);
	}
	
	/**
	 * Add a time when the user started watching
	 * @param watchStartPositionMillis position in the video in milliseconds
	 */
	private void addWatchStart(int watchStartPositionMillis){
		// Truncated to whole seconds: 1,999 ms is stored as 1.
		mCompletionBuilder.addArrayField(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_START, watchStartPositionMillis/1000);
	}
	
	/**
	 * Add a time when the user stopped watching
	 * @param watchEndMillis time in millis
	 */
	private void addWatchEnd(int watchEndMillis){
		mCompletionBuilder.addArrayField(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_END, watchEndMillis/1000);
	}
	
	/**
	 * Add the size of the data downloaded based on length of time and bit rate played
	 * @param dataWatchedMB the data watched in megabytes
	 */
	private void addDataWatched(double dataWatchedMB){
		mCompletionBuilder.addArrayField(SensationBuilder.ISDK_VIDEO_PLAY.WATCH_DATA,dataWatchedMB);
	}

	/**
	 * Given video find the bitrate used to download, or 0 if unknown
	 * @param video which was downloaded
	 * @return bit rate in bits per second or <code>0</code>
	 */
	private int getBitrate(UnifiedVideoDescriptor video) {
		// Once a positive bitrate is cached, it is reused until onStart begins the next viewing.
		// Null metadata leaves the cached value as it was, and a non-positive value is stored but
		// looked up again on the next call.
		if (mBitrate <= 0) {
			final VideoMetaData info = PushVideoDownloadService.getMetaDataFromVideo(video);
			if (info != null) {
				mBitrate = info.getBitrate();
			}
		}
		return mBitrate;
	}
	
	/**
	 * @param videoDurationWatchedSeconds in seconds
	 * @param bitRate in bits per second
	 * @return megabytes rounded to 3 decimal places
	 */
	public static double getDataWatchedMB(int videoDurationWatchedSeconds,int bitRate){
		// Computed in double so a large product cannot overflow int, as 5,000,000 bps over 3,600 s
		// would. Example: 1,000,000 bps for 60 s gives 60,000,000 / 8388608 ≈ 7.1526, which rounds
		// to 7.153.
		final double bitsDownloaded = ((double) bitRate * videoDurationWatchedSeconds);
		final double megabytesDownloadedDbl = bitsDownloaded / 8388608;
		//round to 3 decimal places
		return ((double)Math.round(megabytesDownloadedDbl * 1000) / 1000);
	}
}
