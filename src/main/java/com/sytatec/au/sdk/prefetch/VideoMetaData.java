/*
 * Holds the height, width, bitrate and duration in seconds of a scraped video. The values are
 * fixed after construction because there are no setters. The constructor is package-private, so
 * only code in the prefetch package can create an instance, while the getters are public.
 */
package com.sytatec.au.sdk.prefetch;

/**
 * Meta data derived from scraping a given video.
 * 
 *
 */
public class VideoMetaData  {
    private int mDurationSeconds;
    private int mBitrate;
    private int mHeight;
    private int mWidth;

    VideoMetaData(int height, int width, int bitrate, int durationSeconds) {
        mHeight = height;
        mWidth = width;
        mBitrate = bitrate;
        mDurationSeconds = durationSeconds;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getBitrate() {
        return mBitrate;
    }

    public int getDurationSeconds() {
        return mDurationSeconds;
    }

    @Override
    public String toString() {
        return "VideoInfo [mHeight=" + mHeight + ", mWidth=" + mWidth + ", mBitrate=" + mBitrate + ", mDurationSeconds="
                + mDurationSeconds + "]";
    }     
}
