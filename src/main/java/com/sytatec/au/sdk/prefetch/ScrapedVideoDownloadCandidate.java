/*
 * Holds one scraped download option: its URL and file name, plus a width and bitrate where -1
 * marks an unknown value. The natural order ranks candidates by bitrate and then by width,
 * ascending. AndroidDownloadManager relies on that order to take the last sorted entry as the
 * best.
 */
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
        // Integer.compare avoids overflow from subtraction. Candidates made with the two-argument
        // constructor carry -1, so they sort below any known bitrate.
        int cmp = Integer.compare(this.mBitrate, another.mBitrate);
        
        if (cmp == 0) {
            cmp = Integer.compare(this.mWidth, another.mWidth);
        }
        
        return cmp;
    }
    
    @Override
    public String toString() {
        return "ScrapedVideoDownloadCandidate [mUrl=" + mUrl + ", mVideoFileName=" + mVideoFileName + ", mWidth="
                + mWidth + ", mBitrate=" + mBitrate + "]";
    }
}
