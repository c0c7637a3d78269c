/*
 * Handles a finished download on the IntentService worker thread. It first makes sure a service
 * broker exists, then queries the download by the id in the intent and reads its status and the
 * video id stored in the description column. It then passes the matching video record to the
 * download service as a success or a failure. All of this work runs under a lock on the class
 * object. The wake lock taken by NotificationBroadcastReceiver is released only after that
 * processing returns.
 */
package com.sytatec.au.sdk.prefetch;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.widget.Toast;

import com.sytatec.au.foundation.PushVideoAppRunner;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

/**
 * IntentService to handle download completion broadcasts from Download Manager.
 * Wake locks are used to ensure we hang on to the device CPU while we are
 * processing the result. If we don't do this, the device can go back to sleep
 * while we are processing the result.
 * 
 */
public class DownloadCompleteIntentService extends IntentService {

    private static final String TAG = DownloadCompleteIntentService.class.getSimpleName();

    /**
     * Captured once in onCreate and reused for every intent this instance handles.
     */
    private ServiceBroker mServiceBroker;

    public DownloadCompleteIntentService() {
        super("DownloadCompleteIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the Incoming stack OS if not yet done
        if (ServiceBroker.getInstance() == null) {
            PushVideoAppRunner appRunner = new PushVideoAppRunner(getApplicationContext());
            appRunner.reconfigure();
        }

        // Read after the setup step, so it reflects any broker that step registered.
        mServiceBroker = ServiceBroker.getInstance();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // processing the downloaded file while we have the cpu (wake lock)
        handleDownloadComplete(getApplicationContext(), intent);

        // Release the wake lock provided by the broadcast receiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Handle the Download complete broadcast and process the downloaded media
     * file as appropriate.
     * 
     * @param context
     * @param intent
     */
    private void handleDownloadComplete(final Context context, final Intent intent) {
        // Any exception, such as a missing service or a cursor error, is caught and logged here.
        // Because of that, onHandleIntent always goes on to release the wake lock.
        try {
            // gain sync access to the critical section for a moment.

            // checking status and updating the database is done atomically so
            // that parallel operations on the same video (i.e user cancels video,
            // expires video, or plays video) do not interleave with this.

            synchronized (DownloadCompleteIntentService.class) {
                Bundle extras = intent.getExtras();
                String videoId = null;
                // Without extras there is no download id, so nothing is queried.
                if (!extras.isEmpty()) {
                    long downloadId = extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                    // Query download manager to determine status of the download
                    DownloadManager.Query q = new DownloadManager.Query();
                    q.setFilterById(new long[] { downloadId });
                    DownloadManager downloadManager = (DownloadManager) context
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor ctr = downloadManager.query(q);
                    ctr.moveToFirst();

                    // The helpers below return "none" for a missing string column and -1 for a
                    // missing int column.
                    String mediaType = getString(ctr, DownloadManager.COLUMN_MEDIA_TYPE);
                    String title = getString(ctr, DownloadManager.COLUMN_TITLE);
                    // The description holds the video id written by
                    // AndroidDownloadManager.doSubmit, which links this download back to its
                    // record.
                    videoId = getString(ctr, DownloadManager.COLUMN_DESCRIPTION);
                    int status = getInt(ctr, DownloadManager.COLUMN_STATUS);
                    int reason = getInt(ctr, DownloadManager.COLUMN_REASON);

                    LogIncoming.i(TAG,
                            "Download status " + status + " for " + mediaType + " " + title);

                    PushVideoDownloadService downloadService = (PushVideoDownloadService) mServiceBroker
                            .getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
                    DataService dataService = (DataService)mServiceBroker.getService("com.sytatec.au.database.DataServiceSDK");

                    UnifiedVideoDescriptor video = dataService.getVideo(videoId);
                    if (video != null) {
                        // A video that already has a local URI was recorded as downloaded, so a
                        // repeated completion for it changes nothing.
                        if (video.isValid() && video.getLocalUri() == null) {

                            // Only STATUS_FAILED and STATUS_SUCCESSFUL change state. Paused,
                            // pending and running are logged as unexpected, and paused and pending
                            // are also shown in a toast.
                            switch (status) {
                            case DownloadManager.STATUS_FAILED:
                                // reason is the COLUMN_REASON code, or -1 when that column is
                                // absent.
                                downloadService.processDownloadFailure(reason, video);
                                break;
                            case DownloadManager.STATUS_PAUSED:
                                LogIncoming.e(TAG, "Unexpected STATUS_PAUSED for " + video);
                                Toast
                                        .makeText(getApplicationContext(), "Unexpected STATUS_PAUSED for " + video,
                                                Toast.LENGTH_LONG).show();
                                break;
                            case DownloadManager.STATUS_PENDING:
                                LogIncoming.e(TAG, "Unexpected STATUS_PENDING for " + video);
                                Toast
                                        .makeText(getApplicationContext(), "Unexpected STATUS_PENDING for " + video,
                                                Toast.LENGTH_LONG).show();
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                LogIncoming.e(TAG, "Unexpected STATUS_RUNNING for " + video);
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL: {

                                // associated the local download manager clip with the known video
                                String localUri = getString(ctr, DownloadManager.COLUMN_LOCAL_URI);
                                // The URI is set before processDownloadSuccess, so the descriptor
                                // passed in already carries the file location. It also makes the
                                // guard above skip any later broadcast for this video.
                                video.setLocalUri(localUri);

                                downloadService.processDownloadSuccess(video);
                                break;
                            }
                            default:
                                LogIncoming.e(TAG, "Unhandled download manager status: " + status);

                                break;
                            }
                        }
                        else if (!video.isValid()) {
                            if (LogIncoming.SHOW_DEBUG) {
                                LogIncoming
                                        .e(TAG,
                                                "Downloaded video failed validity check. Deleting video record and ignoring video. " +
                                                        video);
                            }

                            dataService.deleteVideo(videoId);
                        }
                    }
                    ctr.close();
                }
            }
        }
        catch (Exception e) {
            LogIncoming.e(TAG, "Failed to process download complete intent: " + e.getMessage(), e);
        }
    }

    /**
     * The -1 default for a missing column differs from every DownloadManager status code, since
     * those are all positive bit flags.
     */
    private int getInt(Cursor ctr, String columnName) {
        int result = -1;
        int columnIndex = ctr.getColumnIndex(columnName);
        if (columnIndex >= 0) {
            result = ctr.getInt(columnIndex);
        }
        return result;
    }

    private String getString(Cursor ctr, String columnName) {

        // A missing column yields the literal "none". When the description column is absent,
        // "none" is what getVideo receives as the id.
        String result = "none";

        int index = ctr.getColumnIndex(columnName);

        if (index >= 0) {
            result = ctr.getString(index);
        }

        return result;
    }
}
