/*
 * Prefetches videos ahead of push notifications and keeps the download directory within policy
 * limits. Scheduling works back from the next notification time: a download starts at once if the
 * current time is inside a window before it, and otherwise a trigger broadcast is booked.
 * startNextDownload first cleans storage, then picks the best-ranked unexpired candidate and
 * checks preferences, notification state, space, network and battery before submitting it on a
 * background thread. Success and failure handlers update the database, post events and schedule
 * the next download, while begin/complete analytics events bracket each download. configure must
 * run first, because it fills every service field that the other methods use.
 */
package com.sytatec.au.sdk.prefetch;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.DisplayMetrics;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.Pair;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.scoring.VideoComparatorFactory;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.FileLogger;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.scraper.RedirectionDetectedException;
import com.sytatec.au.sdk.push.notification.KetchupNotificationVideoComparator;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Implements the IncomingServiceInterface lifecycle; of those methods only configure, serviceInfo
 * and purge do any work here.
 */
public class PushVideoDownloadService implements IncomingServiceInterface {

    private static final String TAG = PushVideoDownloadService.class.getSimpleName();

    /**
     * 1024 × 1024; dividing a long byte count by it gives whole MB, truncated by integer division.
     */
    private final static int BYTES_PER_MB = 1048576;

    /**
     * Negative, so they cannot collide with the platform's positive DownloadManager error codes
     * that share the switch in getFailureReason; these values travel as the failureReason in
     * processDownloadFailure.
     */
    public final static int ERROR_SCRAPING_REDIRECTION_FAILED = -1;
    private final static int ERROR_SCRAPING_GET_VIDEOINFO_FAILED = -2;

    /**
     * The preferred download time is 30 minutes (1,800,000 ms) before the next notification.
     */
    static final long TARGET_INTERVAL_MS = 30 * 60 * 1000;
    /**
     * Six hours (21,600,000 ms) before the next notification; this is tried only when the target
     * time has not been reached yet.
     */
    static final long BACKUP_INTERVAL_MS = 6 * 60 * 60 * 1000;

    // Key constants
    public static final String ACTION_TRIGGER_DOWNLOAD = "com.sytatec.download.trigger";
    /**
     * Preference key written by setDownloadEnabled and read by isPrefetchEnabled, which treats an
     * absent value as true.
     */
    static final String PREF_DOWNLOAD_ENABLED = "PREF_DOWNLOAD_ENABLED";

    private Context mContext;
    private ServiceBroker mServiceBroker;
    /**
     * This field and the other service fields below stay null until configure runs.
     */
    private DataService mDataService;
    private EventManager mEventMgr;
    private IncomingPreferencesSDK mPrefs;
    private PolicyService mPolicyService;
    private PushVideoNotificationService mNotificationService;
    private Hardware mHardware;
    /**
     * URLs of thumbnails being fetched right now. The set is synchronized because downloadThumb
     * adds on the caller's thread and the AsyncTask removes on a worker thread.
     */
    private final Set<String> mOutstandingThumbDownloads;
    private SensationService mSensationService;

    /**
     * Only the context and broker are captured here; the dependent services are looked up later in
     * configure.
     */
    public PushVideoDownloadService(Context context) {
        mContext = context;
        mServiceBroker = ServiceBroker.getInstance();
        mOutstandingThumbDownloads = Collections.synchronizedSet(new HashSet<String>());
    }

    /**
     * Tries the target window first and falls back to the backup window only when the target time
     * lies in the future. In that case a target broadcast has already been booked.
     */
    public void scheduleNextDownload() {
        long currentTimeMs = System.currentTimeMillis();
        long nextNotificationTimeMs = mNotificationService.getNextNotificationTimeMs();
        // Example: with now N and the next notification at N + 3h, the target is N + 2h30m, which
        // is in the future, so a broadcast is booked and false is returned. The backup is then N −
        // 3h, which has passed, so a download is attempted immediately. With a notification at N +
        // 10m, the target N − 20m has passed and the backup is skipped.
        if (!scheduleTargetDownload(currentTimeMs, nextNotificationTimeMs)) {
            scheduleBackupDownload(currentTimeMs, nextNotificationTimeMs);
        }
    }

    /**
     * This can be called to manually start the download of the next video
     *
     * @return True if we found a video to download and the downloading was started.
     */
    public boolean startNextDownload() {

        // Cleaning runs first so that expired and over-cap videos are gone before the storage
        // check in shouldDownload measures usage.
        cleanStorage();

        boolean downloadCommenced = false;
        // Candidates come back sorted best-first, so findNextVideoToDownload just takes the head.
        List<UnifiedVideoDescriptor> videos = getDownloadCandidates();
        final UnifiedVideoDescriptor videoToFetch = findNextVideoToDownload(videos);

        if (videoToFetch != null) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, videos.size() + " videos available for download: " + videoToFetch);
                LogIncoming.i(TAG, "Video selected for download: " + videoToFetch);
            }

            // Having a candidate is not enough: if any gating check fails, nothing is started and
            // false is returned.
            if (shouldDownload()) {
                // The thumbnail fetch runs in its own AsyncTask and neither waits for nor depends
                // on the video submission.
                fetchThumbForVideo(videoToFetch);
                createSubmissionTask(videoToFetch);
                // True means the submission was queued, not that it succeeded; the outcome arrives
                // later via processDownloadSuccess or processDownloadFailure.
                downloadCommenced = true;
            } else {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.i(TAG, "Download conditions not met - skipping download");
                }
            }
        } else {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "No videos to fetch");
            }
        }
        return downloadCommenced;
    }

    /**
     * An AsyncTask must be created and executed on the main thread, so the work is posted to the
     * main looper first. The submission itself then runs in doInBackground, and startNextDownload
     * returns without waiting.
     */
    private void createSubmissionTask(final UnifiedVideoDescriptor videoToFetch) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... params) {
                        // Any exception other than the redirection case is logged here and
                        // reported as a failed submission.
                        try {
                            doSubmission(videoToFetch);
                        } catch (Exception e) {
                            LogIncoming.e(TAG, "Fail XXX", e);
                            processDownloadFailure(ERROR_SCRAPING_GET_VIDEOINFO_FAILED, videoToFetch);
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                    }
                }.execute(null, null, null);
            }
        });
    }

    /**
     * Resolves the download manager from the broker on each call and submits the descriptor. A
     * non-negative request id marks the video as in progress. A negative id or a redirection goes
     * to processDownloadFailure, which also reschedules.
     */
    private void doSubmission(final UnifiedVideoDescriptor videoToFetch) {
        final ServiceBroker serviceBroker = ServiceBroker.getInstance();
        AndroidDownloadManager downloader = (AndroidDownloadManager) serviceBroker
                .getService("com.sytatec.au.downloadmanager.AndroidDownloadManager");

        try {
            // The analytics event begins before submission, keyed by video id, so
            // completeSensation40 can find its start data later; it is begun even when the
            // submission then fails.
            beginSensation40(videoToFetch);
            long downloadRequestId = downloader.submitRequest(videoToFetch);
            if (downloadRequestId >= 0) {
                // The request id is stored on the descriptor before it is persisted; deleteVideo
                // later uses it as the notification id to cancel.
                videoToFetch.setDownloadId(downloadRequestId);
                mDataService.setVideoDownloadAsInProgress(videoToFetch);
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.i(TAG, "Download submit: " + videoToFetch + " with request id "
                            + downloadRequestId);
                }
            } else {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.e(TAG, "Unable to download " + videoToFetch + ". Trying next video");
                }
                processDownloadFailure(ERROR_SCRAPING_GET_VIDEOINFO_FAILED, videoToFetch);
            }
        } catch (RedirectionDetectedException re) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.w(TAG, "Unable to download due to redirection: " + videoToFetch
                        + ". Trying next video");
            }
            processDownloadFailure(ERROR_SCRAPING_REDIRECTION_FAILED, videoToFetch);
        }
    }

    /**
     * Opens an ISDK_VIDEO_DOWNLOAD_EVENT carrying a start timestamp and the local id. It is keyed
     * by the video id, which completeSensation40 must pass to reach it.
     */
    void beginSensation40(UnifiedVideoDescriptor video) {

        String recordingId = video.getVideo_id();

        SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_DOWNLOAD_EVENT)
                .addTimestampSeconds(SensationBuilder.ISDK_VIDEO_DOWNLOAD.TIMESTAMP);

        builder.addLocalId(video.getLocalId());
        mSensationService.beginSensation(builder, recordingId);
    }

    /**
     * Builds the closing half of the download event. It merges the fields recorded at begin time,
     * then adds file size, storage totals, the result's ordinal, timestamps, the zone offset and,
     * when readable, duration, bitrate and height. The event is then sent with the default context
     * types.
     */
    public void completeSensation40(UnifiedVideoDescriptor video, SensationBuilder.ISDK_VIDEO_DOWNLOAD.DOWNLOAD_RESULT result) {

        SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_DOWNLOAD_EVENT)
                .addLocalId(video.getLocalId());

        // TimeZone.getOffset returns milliseconds, including any daylight saving in effect now; a
        // zone two hours ahead of GMT gives 7,200,000.
        int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

        // Crossref to get start data
        Map<String, ? extends Object> startData = mSensationService.startDataForSensation(video.getVideo_id(), builder.eventType());
        builder.addFieldsFromMap(startData);

        double fileSizeMBTo3dp = getVideoFileSizeMB(video);

        // Get local size properties
        StatFs statFs = new StatFs(getStorageDir().getAbsolutePath());
        // The block count is cast to long before multiplying so the product cannot overflow int:
        // 1,000,000 blocks of 4096 bytes is 4,096,000,000 bytes, which divides to 3906 MB before
        // the final int cast.
        int totalSpaceMB = (int) (((long)statFs.getBlockCount() * statFs.getBlockSize()) / BYTES_PER_MB);
        int availableSpaceMB = (int) (((long)statFs.getAvailableBlocks() * statFs.getBlockSize()) / BYTES_PER_MB);

        builder
                .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.VIDEO_ID,video.getVideo_id())
                .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.FILESIZE, fileSizeMBTo3dp)
                .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.STORAGE_TOTAL, totalSpaceMB)
                .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.STORAGE_AVAILABLE,availableSpaceMB)
                .addTimestampSeconds(SensationBuilder.ISDK_VIDEO_DOWNLOAD.TS_DOWNLOAD_COMPLETE)
                .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.RESULT, result.ordinal())
                .addTimestampSeconds(SensationBuilder.ISDK_VIDEO_DOWNLOAD.TIMESTAMP)
                .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.GMT_OFFSET,gmtOffset);

        VideoMetaData videoInfo = getMetaDataFromVideo(video);

        if (videoInfo != null) {
            // RESOLUTION carries only the height; the width read by getMetaDataFromVideo is not
            // sent.
            builder.addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.DURATION,videoInfo.getDurationSeconds())
                    .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.BITRATE,videoInfo.getBitrate())
                    .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.RESOLUTION,videoInfo.getHeight());


            // Instagram videos whose measured duration isn't 15 seconds get their duration updated
            if (videoInfo.getDurationSeconds() != 15 && video.getVideo_id().startsWith("instagram")) {
                // Mark as an updated duration
                builder.addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.DURATION_UPDATE, 1);

                // Store the updated duration and re-save video
                video.setDuration(videoInfo.getDurationSeconds());
                // Saving the descriptor again keeps the measured whole-second duration in the
                // stored record; for example, a clip read as 14 seconds replaces the earlier
                // value.
                mDataService.saveVideo(video);
            }
        } else {
            // -1 in all three fields marks that no metadata was read, either because there is no
            // local URI or because extraction threw.
            builder.addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.DURATION,-1)
                    .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.BITRATE,-1)
                    .addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.RESOLUTION,-1);
        }

        List<Integer> sourceIds = video.getSourceIds();
        // SOURCE_IDS is added only when the descriptor has a list; a null list leaves the field
        // out of the event.
        if(sourceIds != null) {
            builder.addField(SensationBuilder.ISDK_VIDEO_DOWNLOAD.SOURCE_IDS, sourceIds);
        }

        // Complete and send sensation
        mSensationService.completeSensationWithContextInformation(builder, video.getVideo_id(), mSensationService.getDefaultContextTypesForSensations());
    }

    /**
     * Returns the size in MB rounded to three decimals, or 0 without a local URI; a file that does
     * not exist also yields 0, since File.length returns 0 for it.
     */
    public double getVideoFileSizeMB(UnifiedVideoDescriptor video) {
        double fileSizeMBTo3dp = 0;

        // The local URI can be null when the file could not be downloaded
        if (video.getLocalUri() != null) {

            Uri uri = Uri.parse(video.getLocalUri());
            File videoFile = new File(uri.getPath());
            double fileSizeMB = videoFile.length() / 1048576d;
            // Example: 1,234,567 bytes is about 1.17737 MB, which becomes 1177.37 after
            // multiplying by 1000, rounds to 1177 and divides back to 1.177.
            fileSizeMBTo3dp = (Math.round(fileSizeMB * 1000.0) / 1000.0);
        }
        return fileSizeMBTo3dp;
    }

    /*
     * Check various conditions to see whether we should commence the download
     * process
     *
     * @return True if we should download
     */
    private boolean shouldDownload() {
        // The checks run in a fixed order: preference, active notification display, storage cap,
        // network, then battery. Only the final battery step can set the result to true.
        boolean shouldDownload = false;

        // Make sure it's not turned off in preferences
        if (isPrefetchEnabled()) {

            // Only download while notification display is active
            if (mNotificationService.isNotificationDisplayActive()) {

                // Make sure we have space available before committing to
                // download a video
                if (isSpaceAvailable()) {

                    // Download videos if Wifi is connected, if not, just fall back
                    // to the cell use policy
                    Policy policy = mPolicyService.getPolicy();

                    // On Wi-Fi only the battery matters; without Wi-Fi, the policy must allow
                    // cellular use before the same battery check applies.
                    boolean isWifiAvailable = mHardware.isWifiConnected();
                    if (isWifiAvailable) {
                        shouldDownload = isBatteryOkToDownload(policy);
                    } else if (policy.isUseCellular()) {
                        shouldDownload = isBatteryOkToDownload(policy);
                    } else {
                        if (LogIncoming.SHOW_DEBUG) {
                            LogIncoming.i(TAG, "Netork conditions for download not met");
                        }
                    }
                }
            }
        } else {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "Download disabled - doing nothing");
            }
        }
        return shouldDownload;

    }

    /**
     * A connected charger passes regardless of level. Otherwise the level must be at least the
     * policy minimum, so 30 against a minimum of 30 passes and 29.5 does not.
     */
    private boolean isBatteryOkToDownload(Policy policy) {
        boolean shouldDownload = false;
        boolean isBatteryCharging = mHardware.isChargerConnected();
        if (isBatteryCharging) {
            shouldDownload = true;
        } else {
            // Need to be over the min. battery threshold to download
            float level = mHardware.getBatteryLevel();
            int minLevel = policy.getDownloadMinBatteryLevel();
            if (level >= minLevel) {
                shouldDownload = true;
            }
        }
        return shouldDownload;
    }

    /**
     * Refuses a download only when usage strictly exceeds the MB cap; usage exactly at the cap,
     * such as 500 of 500, still lets one through.
     */
    private boolean isSpaceAvailable() {
        // Compare the space in use against the policy storage limit
        Policy policy = mPolicyService.getPolicy();
        int maxStorage = policy.getStorageMaxVideosMb();
        // Usage is truncated to whole MB, so 500.9 MB reads as 500 and passes a 500 MB cap.
        long spaceUsed = getSpaceUsedMB();
        if (spaceUsed > maxStorage) {
            LogIncoming.w(TAG, "Storage limit exceeded. Skipping download until after storage purge");
            return false;
        }
        return true;
    }

    /**
     * Calculate the amount of space in use. Slow-ish
     */
    public long getSpaceUsedMB() {
        File storageDir = getStorageDir();
        // Sums the File.length of every entry directly inside the directory, then divides once, so
        // small files are not each truncated to zero on their own.
        long spaceUsed = 0;
        File[] videos = storageDir.listFiles();
        for (File video : videos) {
            spaceUsed += video.length();
        }
        spaceUsed = spaceUsed / BYTES_PER_MB;
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, videos.length + " files stored using " + spaceUsed + " MB at " + storageDir);
        }
        return spaceUsed;
    }

    /**
     * This directory is the one measured by getSpaceUsedMB and by the StatFs totals in
     * completeSensation40.
     */
    private File getStorageDir() {
        return mContext
                .getExternalFilesDir(AndroidDownloadManager.EXT_DIRECTORY_TYPE);
    }

    /**
     * Obtain the list of videos that meet the criteria for downloading.
     * Factoring in the notification scoring algorithm.
     *
     * @return the list of videos that can be successfully downloaded
     */
    public List<UnifiedVideoDescriptor> getDownloadCandidates() {
        // The cast assumes the database returns descriptors keyed by string; only the map's values
        // are used.
        Map<String, UnifiedVideoDescriptor> unfetchedVideos = (Map<String, UnifiedVideoDescriptor>) mDataService.getVideosToDownload();
        List<UnifiedVideoDescriptor> videos = new ArrayList<UnifiedVideoDescriptor>();
        long currentTime = System.currentTimeMillis();
        // Make sure it hasn't expired
        for (UnifiedVideoDescriptor video : unfetchedVideos.values()) {

            // An expiry of 0 or less means the video never expires. Otherwise it is skipped once
            // the current time reaches the expiry, so an expiry equal to now already counts as
            // expired.
            if (video.getExpiryEpoch() > 0 && (currentTime >= video.getExpiryEpoch())) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "Ignoring expired video " + video);
                }
                continue;
            }
            videos.add(video);
        }

        // Sort the videos using the shared scoring from notification mgr
        Pair<Long, Long> notificationInterval = mPolicyService.getPolicy()
                .getNotificationInterval();
        // The policy interval's second element is multiplied by 1000 and passed with the current
        // time. The comparator's order decides which video findNextVideoToDownload picks.
        Comparator<UnifiedVideoDescriptor> comp = VideoComparatorFactory.getDLComparator(
                System.currentTimeMillis(), notificationInterval.second * 1000l);
        Collections.sort(videos, comp);
        // Returned unmodifiable so callers cannot reorder or edit the ranked list.
        return Collections.unmodifiableList(videos);
    }

    /**
     * Returns true only when the target time has passed and a download attempt was made. A future
     * target books a broadcast and returns false, which lets scheduleNextDownload try the backup
     * time.
     */
    boolean scheduleTargetDownload(long currentTimeMs, long nextNotificationTimeMs) {

        long targetDownloadTime = calculateNextDownloadTime(TARGET_INTERVAL_MS,
                nextNotificationTimeMs);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "Next notification time scheduled for " + new Date(nextNotificationTimeMs));
            LogIncoming.i(TAG, "Target download scheduled for " + new Date(targetDownloadTime));
        }
        return scheduleDownload(targetDownloadTime, currentTimeMs);
    }

    /**
     * Same flow as the target case but six hours ahead of the notification; scheduleNextDownload
     * ignores its return value.
     */
    boolean scheduleBackupDownload(long currentTimeMs, long nextNotificationTimeMs) {
        long backupDownloadTime = calculateNextDownloadTime(BACKUP_INTERVAL_MS,
                nextNotificationTimeMs);
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "Next notification time scheduled for " + new Date(nextNotificationTimeMs));
            LogIncoming.i(TAG, "Backup download scheduled for " + new Date(backupDownloadTime));
        }
        return scheduleDownload(backupDownloadTime, currentTimeMs);
    }

    /**
     * Either attempts a download now or books ACTION_TRIGGER_DOWNLOAD at downloadTime through the
     * broker. The result reports which branch ran, not whether a download actually started.
     */
    private boolean scheduleDownload(long downloadTime, long currentTimeMs) {
        boolean startNow = downloadTime <= currentTimeMs;

        if (startNow) {
            boolean downloadStarted = startNextDownload();
            if (downloadStarted) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.i(TAG, "Immediate download commenced");
                }
            } else {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.i(TAG, "Immediate download not commenced");
                }
            }
        } else {
            mServiceBroker.scheduleBroadcast(downloadTime, ACTION_TRIGGER_DOWNLOAD);
        }
        return startNow;
    }

    /**
     * The result can lie in the past: a notification at N + 3h gives a backup time of N − 3h,
     * which scheduleDownload treats as start now.
     */
    private long calculateNextDownloadTime(long intervalMs, long nextNotificationTimeMs) {
        return nextNotificationTimeMs - intervalMs;
    }

    /**
     * Relies on getDownloadCandidates having sorted best-first. Returns the head of the list, or
     * null for a null or empty list.
     */
    UnifiedVideoDescriptor findNextVideoToDownload(List<UnifiedVideoDescriptor> videos) {

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.d(TAG, "Using video download algorithm ketchup");
        }

        if (videos == null || videos.isEmpty()) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "No videos to download. No download candidates");
            }
            return null;
        }

        // The sorting of candidates for download results in the best
        // video to download appearing first

        UnifiedVideoDescriptor video = null;
        if (!videos.isEmpty()) {
            video = videos.get(0);
        }
        return video;
    }

    /**
     * Every cast assumes the broker holds an instance of that type under that name. Until this
     * runs, the service fields are null.
     */
    @Override
    public void configure() {

        mDataService = (DataService) mServiceBroker
                .getService("com.sytatec.au.database.DataServiceSDK");
        mEventMgr = (EventManager) mServiceBroker
                .getService("com.sytatec.au.EventManager");

        mPrefs = (IncomingPreferencesSDK) mServiceBroker
                .getService("com.sytatec.au.preference.IncomingPreferencesSDK");

        mPolicyService = (PolicyService) mServiceBroker
                .getService("com.sytatec.au.service.PolicyService");

        mNotificationService = (PushVideoNotificationService) mServiceBroker
                .getService("com.sytatec.au.push.PushVideoNotificationService");

        mHardware = (Hardware) mServiceBroker
                .getService("com.sytatec.au.tool.Hardware");

        mSensationService = (SensationService) mServiceBroker
                .getService("com.sytatec.au.sdk.analytics.sensation.SensationService");
    }

    /**
     * Nothing to start: lookups happen in configure, and downloads are driven by scheduling and
     * the success and failure handlers.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    /**
     * Stored in preferences; shouldDownload reads it through isPrefetchEnabled before each
     * download attempt.
     */
    public void setDownloadEnabled(boolean enabled) {
        mPrefs.setBool(PREF_DOWNLOAD_ENABLED, enabled);
    }

    /**
     * Turns platform DownloadManager error constants and this class's two negative scraping codes
     * into log text; any other code gives "unknown".
     */
    public static String getFailureReason(int reasonCode) {
        String reason = "unknown";
        switch (reasonCode) {
            case DownloadManager.ERROR_CANNOT_RESUME:
                reason = "some possibly transient error occurred but we can't resume the download.";
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                reason = "no external storage device was found.";
                break;
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                reason = "the requested destination file already exists (the download manager will not overwrite an existing file).";
                break;
            case DownloadManager.ERROR_FILE_ERROR:
                reason = "a storage issue arises which doesn't fit under any other error code.";
                break;
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                reason = "an error receiving or processing data occurred at the HTTP level.";
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                reason = "there was insufficient storage space.";
                break;
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                reason = "there were too many redirects.";
                break;
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                reason = "UNHANDLED_HTTP_CODE";
                break;
            case ERROR_SCRAPING_REDIRECTION_FAILED:
                reason = "redirection error when scraping";
                break;
            case ERROR_SCRAPING_GET_VIDEOINFO_FAILED:
                reason = "unable to fetch the video info";
                break;
        }
        return reason;
    }

    /**
     * Posts DOWNLOAD_FAILED with a (video, reason) Pair payload, records the failure and the
     * download stop in the database, then reschedules.
     */
    void processDownloadFailure(int failureReason, UnifiedVideoDescriptor video) {

        // Get the service defs that are needed
        DataService dataService = (DataService) mServiceBroker
                .getService("com.sytatec.au.database.DataServiceSDK");

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.w(TAG,
                    "Download failed for " + video + " because "
                            + getFailureReason(failureReason));
        }

        // Raise a download failed event for any listeners
        Pair<UnifiedVideoDescriptor, Integer> payload = new Pair<>(
                video, failureReason);
        // Listeners receive the raw reason code; getFailureReason above can turn it into text.
        mEventMgr.postEvent(HttpRestClient.ServiceDownload.SERVICE_DOWNLOAD, HttpRestClient.ServiceDownload.DOWNLOAD_FAILED, payload);

        dataService.videoDowloadedFailed(video.getVideo_id(), failureReason,
                true);
        dataService.reportVideoDownloadStop(false, video.getVideo_id());

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.w(TAG,
                    "Failed to download video. Scheduling next download. "
                            + video);
        }
        // When the current time is already inside a download window, this call immediately tries
        // the next candidate on the current thread, so failing videos can be worked through one
        // after another.
        scheduleNextDownload();
    }

    /**
     * Marks the video downloaded in the database before posting DOWNLOAD_SUCCESS, records the
     * stop, then schedules the next download.
     */
    public void processDownloadSuccess(UnifiedVideoDescriptor video) {
        // Mark the video complete in the database and then notify the
        // world
        mDataService.setVideoAsDownloaded(video);
        mEventMgr.postEvent(HttpRestClient.ServiceDownload.SERVICE_DOWNLOAD, HttpRestClient.ServiceDownload.DOWNLOAD_SUCCESS, video);
        mDataService.reportVideoDownloadStop(true, video.getVideo_id());

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG,
                    "Successfully downloaded video. Scheduling next download. " + video);
        }
        scheduleNextDownload();
    }

    public void fetchThumbForVideo(UnifiedVideoDescriptor videoToFetch) {
        // Only the first thumbnail is fetched, so the descriptor must carry at least one.
        Thumbnail thumbnail = videoToFetch.getThumbnails().get(0);
        String thumbfile = Thumbnail.getThumbnailFile(videoToFetch, thumbnail);
        String url = getThumbUrl(thumbnail);

        String thumbdir = Thumbnail.getThumbDir();
        File thumbDirectory = new File(thumbdir);
        // Creates the thumbnail directory if it is absent, so the file written by downloadThumb
        // has a parent.
        if (!thumbDirectory.exists()) {
            thumbDirectory.mkdirs();
        }

        LogIncoming.i(TAG, "Download thumb for " + videoToFetch + " from " + url);
        downloadThumb(thumbfile, url);

    }

    /**
     * Set.add returns false when the URL is already in flight, so a duplicate request is dropped.
     * The URL is removed after each attempt, whether it succeeded or failed, so it can be
     * requested again.
     */
    public void downloadThumb(final String thumbfile, final String url) {

        // Check if we are already inprogress of downloading this thumb
        if (mOutstandingThumbDownloads.add(url)) {
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object... params) {
                    // The outcome is announced through EventManager under the ServiceThumbDownload
                    // ids, with the URL as the payload.
                    HttpRestClient httpClient = (HttpRestClient) mServiceBroker
                            .getService("com.sytatec.au.network.HttpRestClient");
                    boolean result = httpClient.downloadFile(thumbfile, url);

                    if (result) {
                        mEventMgr.postEvent(ServiceThumbDownload.SERVICE_ID,
                                ServiceThumbDownload.THUMB_SUCCESS, url);
                        if (LogIncoming.SHOW_DEBUG) {
                            LogIncoming.i(TAG, "Downloaded thumb from " + url);
                        }
                    } else {
                        mEventMgr.postEvent(ServiceThumbDownload.SERVICE_ID,
                                ServiceThumbDownload.THUMB_ERROR, url);
                        if (LogIncoming.SHOW_DEBUG) {
                            LogIncoming.w(TAG, "Failed to download thumb from " + url);
                        }
                    }
                    mOutstandingThumbDownloads.remove(url);

                    return null;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Event ids posted by downloadThumb: listeners match SERVICE_ID 10, with code 0 for success
     * and 1 for error.
     */
    public interface ServiceThumbDownload {
        public static final int SERVICE_ID = 10;
        public static final int THUMB_SUCCESS = 0, THUMB_ERROR = 1;
    }

    /**
     * Replaces every -width- in the URL with the screen width in pixels, so a 1080-pixel-wide
     * display gets 1080 in each spot. A URL without the marker is returned unchanged.
     */
    private String getThumbUrl(Thumbnail thumbnail) {
        String url = thumbnail.getUrl();

        // Fill in the screen width in the thumb url template
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        url = url.replace("-width-", String.valueOf(metrics.widthPixels));
        return url;
    }

    /**
     * 160 dpi is the platform's baseline density, so 10 dp on a 480 dpi screen is 10 × 3 = 30
     * pixels.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Public method to remove videos that aren't valid as well as remove
     * videos based on the data in the policy.
     */
    public void cleanStorage() {

        // Log rotation is part of every cleaning pass, and so of every startNextDownload call.
        FileLogger.rotateLogs();

        // Stage one removes invalid videos and those whose positive expiry has passed; an expiry
        // of 0 or less is never treated as expired.
        long currTime = System.currentTimeMillis();
        Map<String, ? extends UnifiedVideoDescriptor> videos = mDataService
                .getAllDownloadedVideos();

        // Remove videos with expired TTL or that aren't
        // valid (missing file, etc.)
        for (UnifiedVideoDescriptor video : videos.values()) {

            if (video.isValid()) {
                long expiryEpoch = video.getExpiryEpoch();
                if ((expiryEpoch > 0) && (currTime >= expiryEpoch)) {
                    if (LogIncoming.SHOW_DEBUG) {
                        LogIncoming.i(TAG, "Removing expired video : " + video);
                    }
                    deleteVideo(video);
                }
            } else {
                deleteVideo(video);
            }
        }
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "All expired videos have been removed");
        }

        // Now remove extra videos if the number of available videos
        // exceeds the policy. The map is fetched again so the count leaves out the videos just
        // deleted.
        videos = mDataService.getAllDownloadedVideos();
        // Stage two enforces the count cap. Watched videos are removed first, and only if that
        // falls short is the whole downloaded set, fetched again, used as the pool.
        Policy policy = mPolicyService.getPolicy();
        int maxNumberOfVideos = policy.getStorageMaxVideos();
        boolean didFreeEnoughVideos = false;

        if (videos.size() > maxNumberOfVideos) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, videos.size()
                        + " videos stored. Maximum number to be stored is "
                        + maxNumberOfVideos);
            }
            List<? extends UnifiedVideoDescriptor> candidatesToRemove = getWatchedVideosSortedForRemoval();
            // Example: 12 stored with a cap of 10 asks for 2 deletions. With only one watched
            // video this returns false, and the fallback pass runs with the refetched count of 11,
            // deleting one more.
            didFreeEnoughVideos = removeVideosToMeetCap(maxNumberOfVideos,
                    candidatesToRemove, videos.size());

            // if we didn't free enough videos yet, try and delete any NEW videos we have
            // as a last resort, and remove any valid videos that exceed the maximum allowed store
            if (!didFreeEnoughVideos) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.i(
                            TAG,
                            "Didn't delete enough watched videos to keep under the policy maximum. Deleting from all downloaded videos");
                }
                videos = mDataService.getAllDownloadedVideos();

                candidatesToRemove = getAllVideosSortedForRemoval();

                removeVideosToMeetCap(maxNumberOfVideos, candidatesToRemove,
                        videos.size());
            }
        }

        // Finally, if there is still too much storage space in-use
        // delete watched videos and if needed, new videos
        long maxStorageMb = policy.getStorageMaxVideosMb();
        // Stage three enforces the MB cap the same way, watched videos first and then all videos.
        // If both passes leave usage above the cap, only a debug log records it.
        if (getSpaceUsedMB() > maxStorageMb) {
            boolean didFreeEnoughSpace = false;

            didFreeEnoughSpace = cleanWatchedVideos(maxStorageMb);

            // If we still don't have enough space
            if (!didFreeEnoughSpace) {
                didFreeEnoughSpace = cleanAllVideos(maxStorageMb);
            }

            if (!didFreeEnoughSpace) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming
                            .e(TAG,
                                    "Completed all cleaning tasks but storage allocation is still exceeded Used: "
                                            + getSpaceUsedMB()
                                            + " Allocation: "
                                            + maxStorageMb);
                }
            }
        }
    }

    /**
     * Public method to remove videos that exceed the maximum allowable number
     * of videos based on the given sorting method.
     *
     * @param maxNumberOfVideos  The max number of videos allowed in storage
     * @param candidatesToRemove The videos in order with preference of how they should be deleted
     * @param totalVideoCount    The number of videos currently stored
     * @return true if the operation deleted enough videos
     */
    public boolean removeVideosToMeetCap(int maxNumberOfVideos, List<? extends UnifiedVideoDescriptor> candidatesToRemove, int totalVideoCount) {
        // Deletes the first totalVideoCount − maxNumberOfVideos candidates in list order and
        // returns true once that many are reached. With too few candidates the loop ends early and
        // returns false. The counter advances on every deleteVideo call, including one that keeps
        // the last notified video.
        int numVideosToDelete = totalVideoCount - maxNumberOfVideos;
        int i = 0;

        for (UnifiedVideoDescriptor video : candidatesToRemove) {
            video.isValid();

            if (i >= numVideosToDelete) {
                break;
            }
            i++;
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "Removing video to meet number cap: "
                        + video);
            }
            deleteVideo(video);
        }
        return i == numVideosToDelete;
    }

    /**
     * Passes the watched videos, ranked by KetchupNotificationVideoComparator, to the space loop
     * and returns whether usage got down to the cap.
     */
    private boolean cleanWatchedVideos(long maxStorageMb) {
        boolean didFreeEnoughSpace = false;
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.w(TAG, "Max storage exceeded.");
        }

        List<? extends UnifiedVideoDescriptor> watched = getWatchedVideosSortedForRemoval();
        didFreeEnoughSpace = removeVideosUntilEnoughFreeSpace(maxStorageMb, watched);

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.w(TAG, "Completed removing watched videos to free spaces");
        }
        return didFreeEnoughSpace;
    }

    /**
     * Fallback after cleanWatchedVideos: the same space loop over every downloaded video, watched
     * or not, ranked by the same comparator.
     */
    private boolean cleanAllVideos(long maxStorageMb) {
        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.w(TAG,
                    "Max storage still exceeded. Now removing unwatched videos.");
        }

        // Remove ALL videos if needed
        List<? extends UnifiedVideoDescriptor> videos = getAllVideosSortedForRemoval();
        boolean didFreeEnoughSpace = removeVideosUntilEnoughFreeSpace(maxStorageMb, videos);

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.w(TAG, "Completed removing watched videos to free spaces");
        }

        return didFreeEnoughSpace;
    }

    /**
     * A debug-only snapshot comparing files on disk with database counts; nothing is computed when
     * SHOW_DEBUG is off.
     */
    public void printStorageStatus(String msg) {
        if (LogIncoming.SHOW_DEBUG) {
            // Get a list of ALL videos - watched or unwatched
            int totalVideoCount = mDataService.getAllDownloadedVideos().size();
            int watchedCount = mDataService.getWatchedVideos().size();
            File storageDir = getStorageDir();
            long fileCount = storageDir.listFiles().length;

            StringBuilder log = new StringBuilder(msg).append(": ");
            log.append("Stored video count on file = ").append(fileCount);
            log.append(", Storage used = ").append(getSpaceUsedMB()).append(" MB");
            log.append(", Downloaded video count in DB = ").append(totalVideoCount);
            log.append(", Watched video count in DB = ").append(watchedCount);
            LogIncoming.i(TAG, log.toString());
        }
    }

    /**
     * Deletes candidates in order, re-measuring the directory after each one, until usage is at or
     * below the cap; it returns false if the list runs out first. Example: with a 500 MB cap and
     * 520 MB used, deleting 15 MB leaves 505 and the loop continues; a further 10 MB leaves 495
     * and it returns true.
     */
    private boolean removeVideosUntilEnoughFreeSpace(long maxStorageMb, List<? extends UnifiedVideoDescriptor> videos) {
        Iterator<? extends UnifiedVideoDescriptor> videoIterator = videos.iterator();
        long spaceUsed = getSpaceUsedMB();
        while (spaceUsed > maxStorageMb) {
            if (videoIterator.hasNext()) {
                UnifiedVideoDescriptor video = videoIterator.next();
                deleteVideo(video);
                spaceUsed = getSpaceUsedMB();
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.i(TAG, "Removing video : " + video
                            + " Spaced used: " + spaceUsed);
                }
            } else {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming
                            .w(TAG,
                                    "All candidate videos deleted but storage allocation is still exceeded");
                }
                return false;
            }
        }
        return true;
    }

    private List<? extends UnifiedVideoDescriptor> getWatchedVideosSortedForRemoval() {
        // The values are copied into a new list so they can be sorted; the front of the sorted
        // list is deleted first.
        Map<String, ? extends UnifiedVideoDescriptor> watchedVideos = mDataService.getWatchedVideos();
        List<? extends UnifiedVideoDescriptor> watched = new ArrayList<>(watchedVideos.values());

        Comparator<? super UnifiedVideoDescriptor> watchedComparator = new KetchupNotificationVideoComparator();
        Collections.sort(watched, watchedComparator);
        return watched;
    }

    /**
     * Same ranking as the watched list, but over every downloaded video.
     */
    private List<? extends UnifiedVideoDescriptor> getAllVideosSortedForRemoval() {
        Map<String, ? extends UnifiedVideoDescriptor> videos = mDataService.getAllDownloadedVideos();
        List<? extends UnifiedVideoDescriptor> videoList = new ArrayList<>(videos.values());
        Comparator<? super UnifiedVideoDescriptor> watchedComparator = new KetchupNotificationVideoComparator();
        Collections.sort(videoList, watchedComparator);
        return videoList;
    }

    /**
     * Removes the video from the platform downloader, then its database record, then cancels its
     * notification. The video named by the last-notification preference is kept; when that
     * preference is unset, the null never matches, so nothing is protected.
     */
    public void deleteVideo(UnifiedVideoDescriptor video) {

        // Don't delete the last notified video (this can be the next video
        // the viewer accesses)
        String currentNotificationVideoId = mPrefs.getString(PushVideoNotificationService.PREF_KEY_LAST_NOTIFICATION_VIDEO_ID, null);

        if (video.getVideo_id().equals(currentNotificationVideoId)) {
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG,
                        "Keeping video because it is currently in a notification: " + video);
            }
        } else {
            AndroidDownloadManager downloader = (AndroidDownloadManager) mServiceBroker
                    .getService("com.sytatec.au.downloadmanager.AndroidDownloadManager");

            // Remove the video in the android downloader
            downloader.removeVideo(video);

            // Then remove the database record in our database
            mDataService.deleteVideo(video.getVideo_id());

            // Also remove any notifications for deleted videos
            NotificationManager notificationManager = (NotificationManager) mContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            // The notification to cancel is identified by the video's download id narrowed to int.
            notificationManager.cancel((int) video.getDownloadId());
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG,
                        "Removed notification for deleted video: "
                                + video.getVideo_id() + " using id "
                                + video.getDownloadId());
            }
        }
    }

    /**
     * Defaults to true, so prefetching stays on until setDownloadEnabled(false) is stored.
     */
    public boolean isPrefetchEnabled() {
        return mPrefs.getBool(PREF_DOWNLOAD_ENABLED, true);
    }

    @Override
    public Map<? extends Object, ? extends Object> serviceInfo() {

        // Building this diagnostic map queries the database twice and walks the storage directory
        // through getSpaceUsedMB.
        HashMap<String, Object> serviceInfo = new HashMap<String, Object>();

        // Get a list of ALL videos - watched or unwatched
        int totalVideoCount = mDataService.getAllDownloadedVideos().size();
        int watchedCount = mDataService.getWatchedVideos().size();

        serviceInfo.put("Downloaded count (DB)", totalVideoCount);
        serviceInfo.put("Watched count (DB)", watchedCount);
        serviceInfo.put("Storage dir", getStorageDir());
        serviceInfo.put("Storage Used (MB)", getSpaceUsedMB());
        serviceInfo.put("Prefetch Enabled?", isPrefetchEnabled());

        return serviceInfo;
    }

    @Override
    public void purge() {
        // Delete the cache directory

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (File cacheDir : mContext.getExternalCacheDirs()) {
                // File.delete removes a directory only when it is empty, so a cache directory that
                // still holds files is left in place and not logged. getExternalCacheDirs needs
                // KitKat, hence the single-directory branch below. An unmounted volume gives null.
                if (cacheDir != null && cacheDir.delete()) {
                    if (LogIncoming.SHOW_DEBUG) {
                        LogIncoming.w(TAG, "Purge - Cache directory deleted: " + cacheDir);
                    }
                }
            }
        } else {
            File cacheDir = mContext.getExternalCacheDir();
            if (cacheDir.delete()) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.w(TAG, "Purge - Cache directory deleted: " + cacheDir);
                }
            }
        }
    }

    /**
     * Null input becomes -5000. Non-numeric text makes Integer.valueOf throw
     * NumberFormatException; getMetaDataFromVideo catches it and returns null.
     */
    public static Integer stringToInt(String s) {
        if (s == null) {
            return -5000;
        }
        return Integer.valueOf(s);
    }

    @TargetApi(14)
    public static VideoMetaData getMetaDataFromVideo(UnifiedVideoDescriptor video) {
        String videoPath = video.getLocalUri();
        VideoMetaData info = null;
        if (videoPath != null) {
            try {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.d(TAG, "Retrieving meta-data from " + videoPath + " for " + video.getVideo_id());
                }
                Uri uri = Uri.parse(video.getLocalUri());

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                String height, width, bitrate, durationMillis;
                try {
                    retriever.setDataSource(ServiceBroker.getInstance().getApplicationContext(), uri);
                    height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    durationMillis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    // Releasing in finally frees the retriever even when setDataSource or an
                    // extraction throws.
                    retriever.release();
                }
                // Milliseconds are truncated to whole seconds, so "61500" becomes 61; a missing
                // value becomes -1.
                long durationSec = durationMillis != null ? Long.valueOf(durationMillis) / 1000 : -1;
                info = new VideoMetaData(stringToInt(height), stringToInt(width), stringToInt(bitrate), (int) durationSec);
            } catch (Exception ex) {
                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.e(TAG, "Failed to retrieve video meta data: ", ex);
                }
            }
            // This log also runs after a caught failure, in which case it prints a null info.
            if (LogIncoming.SHOW_DEBUG) {
                LogIncoming.v(TAG, "Resolution " + info);
            }
        }
        return info;
    }

}
