/*
 * Wraps the platform DownloadManager to fetch videos into the app's external Downloads folder.
 * submitRequest picks a scraper from keywords in the video id. When a scraper applies, it takes
 * the best-ranked scraped URL; otherwise it uses the descriptor's media URL. doSubmit then queues
 * a hidden mp4 request whose allowed networks follow the policy's cellular flag. The returned id
 * is what removeVideo later uses to drop the download before deleting the file. purge cancels
 * every pending, running or paused download the query returns. The start, stop and configure hooks
 * do nothing.
 */
package com.sytatec.au.sdk.prefetch;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.prefetch.scraper.DailyMotionVideoScraper;
import com.sytatec.au.sdk.prefetch.scraper.RedirectionDetectedException;
import com.sytatec.au.sdk.prefetch.scraper.VideoScraper;
import com.sytatec.au.sdk.prefetch.scraper.VimeoVideoScraper;
import com.sytatec.au.sdk.prefetch.scraper.YoutubeVideoScraper;
import com.sytatec.au.sdk.prefetch.scraper.ooyala.OoyalaVideoScraper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wrapper for download manager service, which takes a request to download a big
 * file (above a regular http GET can handle). Download manager service will
 * notify when the video is available locally
 * 
 */
public class AndroidDownloadManager implements IncomingServiceInterface {

    /**
     * Used for every DownloadManager lookup and as the base of the external files directory.
     */
    private final Context mContext;

    /**
     * Set to true if we permit the user to see the status of the downloads in
     * Downloads application.
     * 
     */
    private static final boolean IS_VISIBLE_IN_DOWNLOADS_UI = false;
    /**
     * Sets the directory type where the videos are downloaded
     */
    public static final String EXT_DIRECTORY_TYPE = Environment.DIRECTORY_DOWNLOADS;

    private static final String TAG = AndroidDownloadManager.class.getName();

    public AndroidDownloadManager(Context context) {
        mContext = context;
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    /**
     * DownloadManager.remove cancels any unfinished download among these ids and removes them from
     * the manager.
     */
    public void cancelDownloads(long[] downloadIds) {
        DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);

        downloadManager.remove(downloadIds);
    }

    @Override
    public void configure() {
        // nothing to do
    }
    
    /**
     * Submit a download request to download manager
     * 
     * @param video
     * @return long - download id
     * @throws RedirectionDetectedException 
     */
    public long submitRequest(UnifiedVideoDescriptor video) throws RedirectionDetectedException {
        // check for custom download
        String videoId = video.getVideo_id();
        String mediaUrl = video.getMediaUrl();

        // The file name comes only from the video id, so each id always maps to the same mp4 name.
        String videoFileName = VideoEntity.convertVideoIdToName(videoId) + ".mp4";

        // Stays -1 when nothing is queued: the scraper returned no candidates, the chosen
        // candidate has no URL, or doSubmit met a malformed URL.
        long downloadId = -1;
        // Non-null only when the id contains one of the scraper keywords. In that case the
        // descriptor's media URL is never used.
        VideoScraper videoScraper = getCustomVideoScraper(videoId); 

        if (videoScraper != null) {

            List<ScrapedVideoDownloadCandidate> downloadCandidates = videoScraper.scrapeVideo();

            if (downloadCandidates != null && !downloadCandidates.isEmpty()) {
                ScrapedVideoDownloadCandidate downloadCandidate = chooseDownloadCandidate(downloadCandidates);
                String videoDownloadUrl = downloadCandidate.getVideoDownloadUrl();
                if (videoDownloadUrl != null) {
                    downloadId = doSubmit(video, videoDownloadUrl, videoFileName);
                }
            }
        }
        else {
            downloadId = doSubmit(video, mediaUrl, videoFileName);
        }

        return downloadId;
    }

    private ScrapedVideoDownloadCandidate chooseDownloadCandidate(List<ScrapedVideoDownloadCandidate> downloadCandidates) {
       
        // Sorting uses the candidates' natural order, bitrate then width ascending, so the last
        // entry is the best, and the caller's list is reordered in place. For example,
        // bitrate/width pairs 800/640, 800/1280 and 1200/320 sort as given, and 1200/320 wins
        // despite its smaller width.
        Collections.sort(downloadCandidates);
        ScrapedVideoDownloadCandidate downloadCandidate = downloadCandidates.get(downloadCandidates.size() - 1);

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "Selected download candidate: " + downloadCandidate);
        }

        return downloadCandidate;
    }

    /**
     * Keywords are tested in a fixed order and the first match wins, so an id containing two
     * keywords gets the earlier scraper. A null result means the media URL is downloaded as is.
     * Being protected, this method can be overridden by a subclass.
     */
    protected VideoScraper getCustomVideoScraper(String videoId) {
        
        VideoScraper videoScraper = null;
        
        if (videoId.contains("youtube")) {                    
            videoScraper = new YoutubeVideoScraper(videoId);
        }
        else if (videoId.contains("vimeo")) {                    
            videoScraper = new VimeoVideoScraper(videoId);
        }
        else if (videoId.contains("dailymotion")) {                    
            videoScraper = new DailyMotionVideoScraper(videoId);
        }
        else if (videoId.contains("ooyala")){
            videoScraper = new OoyalaVideoScraper(videoId);
        }
        
        return videoScraper;
    }
    
    private long doSubmit(UnifiedVideoDescriptor video, String downloadUrl, String filename) {

    	long downloadId = -1;

        try {
            // java.net.URL splits the string into protocol, authority and file. getFile includes
            // any query string, so the query is carried inside the encoded path. Because the
            // encoded setters are used, existing percent escapes are not encoded a second time.
            URL decodeURL = new URL(downloadUrl);
            Uri.Builder uriBuilder = new Uri.Builder();
            uriBuilder.scheme(decodeURL.getProtocol());
            uriBuilder.encodedAuthority(decodeURL.getAuthority());
            uriBuilder.encodedPath(decodeURL.getFile());

            if (LogIncoming.SHOW_DEBUG) {
            	LogIncoming.d(TAG, "URI:" + uriBuilder.build() + "");
            }

            Uri downloadUri = uriBuilder.build();

            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            /*
             * By default all these files are not shown to the user.
             */
            // Sets metadata describing the file on the download manager
            request.setTitle(video.getTitle());
            // store video id as descript for now
            request.setDescription(video.getVideo_id());

            // No system notification is shown for the download. The platform requires the
            // DOWNLOAD_WITHOUT_NOTIFICATION permission for VISIBILITY_HIDDEN.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(IS_VISIBLE_IN_DOWNLOADS_UI);

            // save in the app specific external storage
            request.setDestinationInExternalFilesDir(mContext.getApplicationContext(), EXT_DIRECTORY_TYPE, filename);

            // Only use WI-FI unless policy allows cellular.
            PolicyService policyService = (PolicyService) ServiceBroker.getInstance().getService(
                    "com.sytatec.au.service.PolicyService");
            // The network flags are OR-ed, so the cellular case permits either network. The policy
            // is read only when the request is built, so a later policy change does not affect
            // requests already queued.
            if (policyService.getPolicy().isUseCellular()) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            }
            else {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            }

            request.setMimeType("video/mp4");

            // kick off the download
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "Submitting download . " + video.getTitle() + " to be saved to " +
                		EXT_DIRECTORY_TYPE + "...." + filename);
            }

            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // enqueue returns the new id. The completion broadcast later carries this id through
            // NotificationBroadcastReceiver to DownloadCompleteIntentService.
            downloadId = downloadManager.enqueue(request);

            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "Video download queued. " + video.getTitle() + " to be saved to " + filename);
            }

        } catch (MalformedURLException e) {
            // A malformed URL queues nothing, and the method returns -1.
            e.printStackTrace();
        }
        
        return downloadId;
    }

    /**
     * Remove this video from the download manager and delete its file
     * 
     * @param video
     */
    public void removeVideo(UnifiedVideoDescriptor video) {
        // need the download manager id
        long downloadId = video.getDownloadId();

        // An id of zero or less means the video was never queued, so neither the manager entry nor
        // the file is touched.
        if (downloadId <= 0) {
            LogIncoming.e(TAG, "Cannot delete video - no download id set " + video);
            return;
        }

        DownloadManager downloadManager =    (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // remove returns how many downloads were removed. A result of 0 is only logged, and the
        // file deletion below still runs.
        int ret = downloadManager.remove(downloadId);

        if (ret > 0) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "Successfully removed video from download manager: " + video);
            }           
        }
        else {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.w(TAG, "Failed to remove video from download manager: " + video);
            }
        }


        // The file is checked and deleted separately, so it goes even when the manager had no
        // entry for this id.
        File videoFile = video.getVideoFile();

        if (videoFile == null || !videoFile.exists()) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, " video file doesn't exist: " + video);
            }
            return;
        }          

        boolean fileDeleted = videoFile.delete();

        if (fileDeleted) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "Successfully removeed video using uri: " + video);
            }
        }
        else {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.w(TAG, "Did not remove video using uri: " + video);
            }
        }

    }

    @Override
    public Map<? extends Object, ? extends Object> serviceInfo() {
        return null;
    }

    @Override
    public void purge() {
        // to purge, we need to cancel all unfinished downloads. Lets find them
        DownloadManager.Query q = new DownloadManager.Query();
        // The status constants are bit flags, so OR-ing them matches any of the three unfinished
        // states. Successful and failed downloads are left alone.
        q.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING
                | DownloadManager.STATUS_PAUSED);
        Cursor cursor = ((DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE)).query(q);

        while (cursor.moveToNext()) {
            int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
            if (columnIndex >= 0) {
                long downloadId = cursor.getLong(columnIndex);
                // Each id is cancelled on its own as its row is read from the cursor.
                cancelDownloads(new long[] { downloadId });

                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.w(TAG, "Purge - Download cancelled: " + downloadId);
                }
            }
        }
        cursor.close();

    }
}
