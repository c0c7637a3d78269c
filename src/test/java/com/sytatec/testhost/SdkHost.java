package com.sytatec.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.PushVideoAppRunner;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.BackendStandIn;

/**
 * The host app's part in tests: one backend stand-in per JVM, and a start of the SDK as an app
 * does it (install-time permission grant, then PushVideoAppRunner.configure()).
 */
public final class SdkHost {

    public static final String PROJECT_KEY = BackendStandIn.PROJECT_KEY;

    private static BackendStandIn sBackend;

    private SdkHost() {
    }

    public static synchronized BackendStandIn backend() {
        if (sBackend == null) {
            sBackend = new BackendStandIn(0);
            sBackend.start();
        }
        return sBackend;
    }

    /**
     * Resets the SDK's static state, grants the manifest's permissions, configures the SDK against
     * the backend stand-in and waits until install, access token, subscription id and the first
     * feed page are stored.
     */
    public static ServiceBroker start() {
        Application app = RuntimeEnvironment.getApplication();
        reset();
        grantPermissions(app);
        new PushVideoAppRunner(app, backend().getEndpoint(), PROJECT_KEY).configure();
        ServiceBroker broker = ServiceBroker.getInstance();
        IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) broker.getService(ServiceBroker.SERVICE_PREFS);
        DataService data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        if (!waitFor(() -> prefs.getAccessToken() != null && prefs.getSubscriptionId() >= 0 && data.countVideos() > 0,
                20000)) {
            throw new AssertionError("SDK start-up did not complete: token=" + prefs.getAccessToken()
                    + " subscription=" + prefs.getSubscriptionId() + " requests=" + backend().requests());
        }
        return broker;
    }

    /** Grants every permission the manifest requests, as the system does at install time. */
    public static void grantPermissions(Application app) {
        try {
            String[] requested = app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            shadowOf(app).grantPermissions(requested);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops the SDK state an earlier test left in this JVM: the broker and the preferences store. */
    public static void reset() {
        ServiceBroker.exit();
        for (String name : new String[] {"sInstance", "sSharedPreferences", "sEditor", "sContext"}) {
            try {
                Field f = IncomingPreferencesSDK.class.getDeclaredField(name);
                f.setAccessible(true);
                f.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs trigger and waits (bounded) for the event (service, action) on the SDK's EventManager.
     * Returns the event's data, or null when none came.
     */
    public static Object awaitEvent(int service, int action, Runnable trigger, long timeoutMs) {
        EventManager em = ServiceBroker.getInstance().getEventManager();
        AtomicReference<Object[]> got = new AtomicReference<>();
        EventListener listener = (s, a, data) -> {
            if (a == action) {
                got.compareAndSet(null, new Object[] {data});
            }
        };
        em.addEventListener(listener, service);
        try {
            trigger.run();
            waitFor(() -> got.get() != null, timeoutMs);
        } finally {
            em.removeEventListener(listener);
        }
        return got.get() == null ? null : got.get()[0];
    }

    /**
     * Downloads every stored video to download as startNextDownload does, without its network
     * conditions: the SDK fetches the thumbnail, the media is copied to the download folder (as
     * DownloadManager would; ids from 1), then the download service ends the download.
     */
    public static void finishDownloads() throws IOException {
        ServiceBroker broker = ServiceBroker.getInstance();
        DataService data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        PushVideoDownloadService downloads = (PushVideoDownloadService)
                broker.getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        long id = 1;
        for (UnifiedVideoDescriptor video : data.getVideosToDownload().values()) {
            File thumb = new File(Thumbnail.getThumbnailFile(video, VideoEntity.getBestThumbnail(video, 300, 200)));
            downloads.fetchThumbForVideo(video);
            File file = new File(dir, video.getVideo_id().replace(":", "") + ".mp4");
            try (InputStream in = new URL(video.getMediaUrl()).openStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            video.setLocalUri(Uri.fromFile(file).toString());
            video.setDownloadId(id++);
            if (!waitFor(thumb::exists, 10000)) {
                throw new AssertionError("Thumbnail not fetched: " + thumb);
            }
            downloads.processDownloadSuccess(video);
        }
    }

    /** Polls cond until it holds or timeoutMs pass, idling the main looper between polls. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
