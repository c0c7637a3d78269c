/*
 * Plays the system's side of DownloadManager under Robolectric for the SDK tests. A test first
 * calls start to use up id 0. Then completeAll or failAll takes every pending request, fetches its
 * URI over HTTP into its destination file, records success or failure on the request's shadow and
 * broadcasts DOWNLOAD_COMPLETE through SystemHost.
 */
package com.sytatec.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's part of DownloadManager under Robolectric. ShadowDownloadManager records each
 * enqueued request and downloads nothing: this fetches the request's URI to its destination, marks
 * it successful (or failed when the fetch fails) and broadcasts DOWNLOAD_COMPLETE with
 * extra_download_id to the app, as the system does, then runs the services that broadcast starts.
 */
public final class DownloadHost {

    private DownloadHost() {
    }

    private static DownloadManager downloadManager() {
        return (DownloadManager) SystemHost.app().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The system's download ids start at 1 (Robolectric's at 0, which the SDK treats as no id):
     * takes id 0 out of use. Call in each test before the SDK enqueues anything.
     */
    public static void start() {
        DownloadManager dm = downloadManager();
        // Enqueue and then remove: the request only exists to take id 0, so the SDK's first real
        // request gets a non-zero id.
        dm.remove(dm.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/"))));
    }

    /** Completes every request not yet completed; returns their ids. */
    public static List<Long> completeAll() {
        return finishAll(true);
    }

    /** The system gives up on every request not yet completed (e.g. the connection dropped); returns their ids. */
    public static List<Long> failAll() {
        return finishAll(false);
    }

    /** The ids of the requests not yet completed. */
    public static List<Long> pending() {
        List<Long> ids = new ArrayList<>();
        Cursor cursor = downloadManager().query(new DownloadManager.Query());
        while (cursor.moveToNext()) {
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // Pending means any status other than successful or failed, so requests already
            // finished are never finished twice.
            if (status != DownloadManager.STATUS_SUCCESSFUL && status != DownloadManager.STATUS_FAILED) {
                ids.add(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        cursor.close();
        return ids;
    }

    private static List<Long> finishAll(boolean fetch) {
        ShadowDownloadManager shadow = shadowOf(downloadManager());
        List<Long> ids = pending();
        for (long id : ids) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadow.getRequest(id));
            // When the fetch is skipped or fails, the size is -1, which marks the request failed
            // below.
            long size = fetch ? fetch(request.getUri(), new File(request.getDestination().getPath())) : -1;
            request.setStatus(size < 0 ? DownloadManager.STATUS_FAILED : DownloadManager.STATUS_SUCCESSFUL);
            // The total size is -1 for a failed request, while bytesSoFar is clamped to 0 so it is
            // never negative. A 4096-byte fetch sets both to 4096.
            request.setTotalSize(size);
            request.setBytesSoFar(Math.max(size, 0));

            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // Setting the package sends the broadcast to the app under test only.
            done.setPackage(SystemHost.app().getPackageName());
            done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            // SystemHost.broadcast delivers the intent and runs the services it starts.
            SystemHost.broadcast(done);
        }
        return ids;
    }

    /** Fetches uri to file; the number of bytes, or -1 when the server or the connection fails. */
    private static long fetch(Uri uri, File file) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // Integer division keeps only the hundreds digit, so 200 to 299 pass. A 404 gives 4
            // and fails with -1.
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                return -1;
            }
            // The destination directory may not exist yet. mkdirs creates it, and does nothing
            // when it already exists.
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // Bytes are counted as they are copied, so an empty body returns 0 and still
                // counts as successful.
                for (int n; (n = in.read(buffer)) > 0; size += n) {
                    out.write(buffer, 0, n);
                }
            }
            return size;
        } catch (java.io.IOException e) {
            // Any I/O failure, including a refused connection, makes the download fail instead of
            // throwing into the test.
            return -1;
        }
    }
}
