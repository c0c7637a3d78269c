package com.sytatec.au.sdk.prefetch;

/**
 * Wrapper object for a scraped video download candidate.
 * 
 *
 */
public class ScrapedVideoDownloadCandidate implements Comparable<ScrapedVideoDownloadCandidate> {
    
    private String mUrl;
    private int mBitrate;
    private int mWidth;
    private String mVideoFileName;
    
    
    public ScrapedVideoDownloadCandidate(String videoDownloadUrl, String videoFileName) {
        this(videoDownloadUrl, videoFileName, -1, -1);        
    }

    public ScrapedVideoDownloadCandidate(String url, String videoFileName, int width, int bitrate) {
        mUrl = url;
        mVideoFileName = videoFileName; 
        mWidth = width;
        mBitrate = bitrate;
    }
    
    public String getVideoDownloadUrl() {
        return mUrl;
    }
    
    public String getVideoFileName() {
        return mVideoFileName;
    }
    
    @Override
    public int compareTo(ScrapedVideoDownloadCandidate another) {
        int cmp = -1;
        
        if (this.mWidth >= another.mWidth &&
                this.mBitrate > another.mBitrate) {
            cmp = 1;
        }
        else if (this.mWidth == another.mWidth &&
                this.mBitrate == another.mBitrate) {
            cmp = 0;
        }
        
        return cmp;
    }
    
    @Override
    public String toString() {
        return "ScrapedVideoDownloadCandidate [mUrl=" + mUrl + ", mVideoFileName=" + mVideoFileName + ", mWidth="
                + mWidth + ", mBitrate=" + mBitrate + "]";
    }
}
