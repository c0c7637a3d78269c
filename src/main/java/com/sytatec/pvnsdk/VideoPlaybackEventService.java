package com.sytatec.pvnsdk;

/**
 * Allows that update the web front end with video playback data.
 * Information would consist of the start, stop and pop up events
 * that are triggered for a particular video.
 */
public interface VideoPlaybackEventService {

    /**
     * The completion actions that could occur
     */
    public enum VIDEO_PLAYBACK_COMPLETION_ACTION {
        /**
         * Passed to onStop to report how a playback ended, and handed on unchanged to
         * completeSensation39 by the implementation. The constant names, including
         * ASSCOCIATED_CONTENT_REMIND, are public API that callers refer to directly, so renaming
         * one breaks every caller using it.
         */
        COMPLETE, USER_ABORTED, ASSOCIATED_CONTENT_RECORD, ASSCOCIATED_CONTENT_REMIND, PLAYBACK_FAILED;
    }

    /**
     * Called when playback of the video starts
     * @param video The video being played back
     */
    public void onStart(VideoDescriptor video);
    
    /**
     * Called on the events of play
     * @param video The video being played back
     * @param currentPositionMillis the postion in video
     * @param cuePointTimeSeconds The time from the the video was clicked on to when playback actually began
     */
    public void onPlay(VideoDescriptor video, int currentPositionMillis, double cuePointTimeSeconds);
    
    /**
     * Called on the events of pause and seek to before the end
     * @param video The video being paused back.
     * @param currentPositionMS the current posotion of the video
     */
    public void onPause(VideoDescriptor video, int currentPositionMS);
    
    /**
     * Called when playback completes
     * @param video the completed video
     * @param action one of the enumerated definitions of what action was taken at the 'stop' time
     * @param currentPositionMillis the postion in video
     */
    public void onStop(VideoDescriptor video, VIDEO_PLAYBACK_COMPLETION_ACTION action, int currentPositionMillis);
}
