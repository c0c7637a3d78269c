package com.sytatec.au.sdk.prefetch.scraper;

import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.util.HashMap;

/**
 * Callback for video search results, keyed by download candidate.
 */
public interface VideoInfoListener {
    /**
     * @param info the variable containing the results of the video search
     */
    void OnReceiveResult(HashMap<ScrapedVideoDownloadCandidate, Object> info);


}
