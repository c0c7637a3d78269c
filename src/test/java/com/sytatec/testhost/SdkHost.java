/*
 * Starts and drives the SDK in tests as a host app and the system would. reset clears static SDK
 * state left by earlier tests, grantPermissions grants what the manifest asks for, and start
 * configures PushVideoAppRunner against one BackendStandIn per JVM, then polls until start-up data
 * is stored. downloadAll then fires the SDK's alarms and completes its downloads through
 * DownloadHost. waitFor is the shared polling loop: every wait idles the main looper so the SDK's
 * posted work can run.
 */
package com.sytatec.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.PushVideoAppRunner;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.prefetch.DownloadCompleteIntentService;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;

import org.robolectric.RuntimeEnvironment;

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

    /**
     * Synchronized lazy creation: the first call starts the backend, and every later call in the
     * JVM gets the same one.
     */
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
        // This must come before configure, or the broker and preferences singletons from an
        // earlier test would be reused.
        reset();
        grantPermissions(app);
        new PushVideoAppRunner(app, backend().getEndpoint(), PROJECT_KEY).configure();
        ServiceBroker broker = ServiceBroker.getInstance();
        IncomingPreferencesSDK prefs = (IncomingPreferencesSDK) broker.getService(ServiceBroker.SERVICE_PREFS);
        DataService data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        // Start-up has completed once all three hold: an access token, a subscription id of 0 or
        // more, and at least one stored video. The wait is bounded at 20 s.
        if (!waitFor(() -> prefs.getAccessToken() != null && prefs.getSubscriptionId() >= 0 && data.countVideos() > 0,
                20000)) {
            // The message carries the token, the subscription id and the requests the backend saw,
            // to show which start-up step stalled.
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
        // The broker is exited first, then the preferences statics are nulled. A field that is
        // missing by name fails the test at once with an AssertionError.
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
        // The listener is registered for the service, and this check filters the action.
        // compareAndSet keeps the first matching event only.
        EventListener listener = (s, a, data) -> {
            if (a == action) {
                // Wrapping data in an array lets an event whose data is null still count as
                // arrived.
                got.compareAndSet(null, new Object[] {data});
            }
        };
        em.addEventListener(listener, service);
        try {
            trigger.run();
            // The wait result is ignored, because the return value below already tells whether the
            // event came.
            waitFor(() -> got.get() != null, timeoutMs);
        } finally {
            // Removing the listener in finally keeps it from outliving the call even when the
            // trigger throws.
            em.removeEventListener(listener);
        }
        return got.get() == null ? null : got.get()[0];
    }

    /**
     * The system gives the SDK its downloads: the first notification check, the device on wifi and
     * charging, the download trigger, then DownloadHost.completeAll() for each request the SDK
     * enqueues, until no stored video is left to download.
     */
    public static void downloadAll() {
        DataService data = (DataService) ServiceBroker.getInstance().getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        // DownloadHost.start uses up id 0 before the SDK enqueues anything.
        DownloadHost.start();
        SystemHost.fireAlarm(PushVideoNotificationService.ACTION_NOTIFICATION_CHECK);
        SystemHost.wifiAndCharger();
        SystemHost.fireAlarm(PushVideoDownloadService.ACTION_TRIGGER_DOWNLOAD);
        // Each round waits up to 20 s for a pending request or for nothing left to download. It
        // completes all pending requests only when the wait succeeded and videos remain, and stops
        // on timeout or once no video is left.
        while (waitFor(() -> !DownloadHost.pending().isEmpty() || toDownload(data) == 0, 20000) && toDownload(data) > 0) {
            DownloadHost.completeAll();
        }
        // the SDK ends the last download, and schedules the next, under this lock
        synchronized (DownloadCompleteIntentService.class) {
        }
    }

    /** Stored videos still to download or downloading. */
    private static int toDownload(DataService data) {
        // The status values are the ones the SDK uses for videos still to download or downloading.
        // try-with-resources closes the cursor.
        try (Cursor c = data.queryAllColumns("video", "prefetch_status IN (0, 3)", null)) {
            return c.getCount();
        }
    }

    /** Polls cond until it holds or timeoutMs pass, idling the main looper between polls. */
    public static boolean waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // The main looper is idled before each check, so work posted by the code under test
            // can make the condition true.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the deadline, so one that becomes true on the last
            // poll still returns true.
            if (cond.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // Polls every 20 ms, so a 10000 ms timeout allows about 500 checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and reports the wait as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
