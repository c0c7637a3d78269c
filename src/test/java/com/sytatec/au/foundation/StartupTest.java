/*
 * Runs the SDK's start-up paths under Robolectric against the backend that SdkHost.backend()
 * exposes, and checks its recorded installs, subscriptions, policy and requests. Most tests call
 * SdkHost.start() first and then drive a service taken from ServiceBroker by name. Work that
 * reaches the backend finishes asynchronously, so results are polled with SdkHost.waitFor or
 * caught as posted events with SdkHost.awaitEvent, each bounded by WAIT. Alarm times come from
 * Robolectric's shadow AlarmManager.
 */
package com.sytatec.au.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.Display;
import android.view.WindowManager;

import com.sytatec.au.foundation.account.Project;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.feed.PushVideoFeedService.ServiceFeed;
import com.sytatec.au.foundation.network.ErrorResponse;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.push.GcmBroadcastReceiver;
import com.sytatec.au.sdk.push.NotificationResponse;
import com.sytatec.au.sdk.push.PushVideoService;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;
import com.sytatec.pvnsdk.DataAccessService;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.testhost.SdkHost;
import com.sytatec.testhost.SystemHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Upper bound, in milliseconds, for every poll or event wait: ten seconds.
     */
    private static final long WAIT = 10000;

    /**
     * Robolectric supplies a new application for each test method.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private static Object service(String name) {
        return ServiceBroker.getInstance().getService(name);
    }

    private static IncomingPreferencesSDK prefs() {
        return (IncomingPreferencesSDK) service(ServiceBroker.SERVICE_PREFS);
    }

    /** Trigger time of the last alarm scheduled for the action, or -1. */
    private long alarmTime(String action) {
        // Scans every scheduled alarm and keeps the last one whose PendingIntent carries the
        // action, so a rescheduled check reports its newest trigger time.
        long time = -1;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                time = alarm.triggerAtTime;
            }
        }
        return time;
    }

    private static Map<String, Object> backendInstall() {
        for (Map<String, Object> install : SdkHost.backend().installs()) {
            // The install is matched by the access token the SDK saved, so the lookup finds this
            // SDK's install among all those the backend lists.
            if (install.get("access_token").equals(prefs().getAccessToken())) {
                return install;
            }
        }
        throw new AssertionError("install unknown to the backend");
    }

    private String savedPolicy() {
        try {
            // An absent or unreadable file reads as empty, so contains checks fail until the
            // policy has been written.
            return new String(Files.readAllBytes(new File(mApp.getFilesDir(), PolicyService.POLICY_LOCATION).toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    private String constructorError() {
        try {
            // null means the constructor accepted the setup; only IllegalArgumentException becomes
            // a message, and any other exception fails the test.
            new PushVideoAppRunner(mApp, SdkHost.backend().getEndpoint(), SdkHost.PROJECT_KEY);
            return null;
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void constructorNamesMissingPermissionReceiverOrService() {
        SdkHost.grantPermissions(mApp);
        // a declared runtime permission that the user has not granted yet is no missing permission
        shadowOf(mApp).denyPermissions("android.permission.ACCESS_COARSE_LOCATION");
        assertNull(constructorError());
        // Granting again undoes the denial, so each later check has exactly one thing missing.
        SdkHost.grantPermissions(mApp);
        PackageManager pm = mApp.getPackageManager();
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(mApp.getPackageName());
        String[] declared = info.requestedPermissions;
        // Only INTERNET is dropped from the declared permissions, and the original array is put
        // back before the next check.
        info.requestedPermissions = Arrays.stream(declared).filter(p -> !p.equals("android.permission.INTERNET")).toArray(String[]::new);
        assertTrue(constructorError().startsWith("Required Android manifest permission android.permission.INTERNET"));
        info.requestedPermissions = declared;
        ComponentName receiver = new ComponentName(mApp, GcmBroadcastReceiver.class);
        // A disabled component is reported as not declared, as the expected messages show.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertEquals("Broadcast receiver must be declared in the Android manifest: " + GcmBroadcastReceiver.class.getName(),
                constructorError());
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        pm.setComponentEnabledSetting(new ComponentName(mApp, PushVideoService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        assertEquals("Service must be declared in the Android manifest: " + PushVideoService.class.getName(),
                constructorError());
    }

    @Test
    public void configureStartsEveryServiceAndReconfigureKeepsThem() {
        ServiceBroker broker = SdkHost.start();
        // Every one of these services must be registered once configure has run.
        for (String name : new String[] {ServiceBroker.SERVICE_HTTP_CLIENT, ServiceBroker.SERVICE_HARDWARE,
                ServiceBroker.SERVICE_SESSION_MANAGER, ServiceBroker.SERVICE_EVENT_MANAGER,
                ServiceBroker.SERVICE_PUSH_NOTIFICATIONS, ServiceBroker.SERVICE_PUSH_VIDEO_FEED,
                ServiceBroker.SERVICE_PUSH_VIDEO_DOWNLOAD, ServiceBroker.SERVICE_POLICY, ServiceBroker.SERVICE_SENSATION,
                ServiceBroker.SERVICE_SCORING, ServiceBroker.SERVICE_DATA_SERVICE_SDK, ServiceBroker.SERVICE_PREFS,
                ServiceBroker.SERVICE_DOWNLOAD_MANAGER, ServiceBroker.SERVICE_CONTEXT_COLLECTION}) {
            assertNotNull(name, broker.getService(name));
        }
        assertNotNull(IncomingApiServiceLocator.getInstance().getDataAccessService());
        // The first notification check waits its initial delay.
        assertTrue(alarmTime(PushVideoNotificationService.ACTION_NOTIFICATION_CHECK) > System.currentTimeMillis());

        // A reconfigure on a new runner must reuse the broker singleton, keep the default
        // notification class and create no second install at the backend.
        int installs = SdkHost.backend().installs().size();
        new PushVideoAppRunner(mApp, SdkHost.backend().getEndpoint(), SdkHost.PROJECT_KEY).reconfigure();
        assertSame(broker, ServiceBroker.getInstance());
        assertEquals("com.sytatec.au.sdk.notification.NotificationFull",
                prefs().getClass(PushVideoAppRunner.NOTIFICATION_TARGET_CLASS_NAME, null).getName());
        assertEquals(installs, SdkHost.backend().installs().size());
    }

    @Test
    public void installStoresTokenThenSubscriptionThenFirstFeed() {
        SdkHost.start();
        // Nothing is polled here, so the install, its subscription and the first feed must all be
        // in place once start returns.
        Map<String, Object> install = backendInstall();
        assertEquals(SdkHost.PROJECT_KEY, install.get("project_key"));
        Display display = ((WindowManager) mApp.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The install must carry the display size that the window service reports.
        assertEquals(display.getWidth(), install.get("resolution_width"));
        assertEquals(display.getHeight(), install.get("resolution_height"));
        // The subscription belongs to this install through install_id, and its id must equal the
        // one saved in the preferences.
        Map<String, Object> subscription = SdkHost.backend().subscriptions().stream()
                .filter(s -> s.get("install_id").equals(install.get("install_id"))).findFirst().get();
        assertEquals(((Number) subscription.get("subscription_id")).longValue(), prefs().getSubscriptionId());
        assertTrue(((String) subscription.get("push_token")).length() > 0);
        DataService data = (DataService) service(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        // The video and its title come from the first feed the backend served.
        assertEquals("Harbour at dawn", data.getVideo("custom:1").getTitle());
    }

    @Test
    public void requestPolicySavesTheBackendsPolicy() {
        SdkHost.start();
        @SuppressWarnings("unchecked")
        Map<String, Object> feed = (Map<String, Object>) SdkHost.backend().policy().get("feed");
        // Map.put returns the old interval, which the finally block puts back so the backend's
        // policy is unchanged for later requests.
        Object interval = feed.put("interval", 1234);
        try {
            PolicyService policyService = (PolicyService) service(ServiceBroker.SERVICE_POLICY);
            policyService.requestPolicy();
            // The new interval must reach the live policy, then the saved file, and a
            // PolicyService built anew must read the same value back.
            assertTrue(SdkHost.waitFor(() -> policyService.getPolicy().getFeedRequestIntervalSeconds() == 1234, WAIT));
            assertTrue(SdkHost.waitFor(() -> savedPolicy().contains("1234"), WAIT));
            assertEquals(1234, new PolicyService(mApp).getPolicy().getFeedRequestIntervalSeconds());
        } finally {
            feed.put("interval", interval);
        }
    }

    @Test
    public void policyErrorReachesThePolicyService() {
        SdkHost.start();
        // An access token the backend does not know makes the policy request fail with 401,
        // delivered as an ErrorResponse with the POLICY_ERROR event.
        prefs().setAccessToken("unknown-token");
        PolicyService policyService = (PolicyService) service(ServiceBroker.SERVICE_POLICY);
        Object error = SdkHost.awaitEvent(PolicyService.ServicePolicy.SERVICE_POLICY,
                PolicyService.ServicePolicy.POLICY_ERROR, policyService::requestPolicy, WAIT);
        assertEquals(401, ((ErrorResponse) error).getStatusCode());
    }

    @Test
    public void installUpdateSendsOnlyWhatChanged() {
        SdkHost.start();
        DataAccessService das = IncomingApiServiceLocator.getInstance().getDataAccessService();
        // Each change is awaited at the backend before the next one is made, so the combined check
        // below shows whether a later update lost an earlier field.
        das.setNotificationInterval(0);
        assertTrue(SdkHost.waitFor(() -> Integer.valueOf(0).equals(backendInstall().get("user_interval")), WAIT));
        das.setCustomAttributes(Collections.singletonMap("team", "blue"));
        assertTrue(SdkHost.waitFor(() -> backendInstall().get("custom") != null, WAIT));
        das.setTargetAttributes(Collections.singletonMap("age", "30"));
        assertTrue(SdkHost.waitFor(() -> backendInstall().get("targets") != null, WAIT));
        Map<String, Object> install = backendInstall();
        assertEquals(0, install.get("user_interval"));
        assertEquals(Collections.singletonMap("team", "blue"), install.get("custom"));
        assertEquals(Collections.singletonMap("age", "30"), install.get("targets"));
        assertFalse(das.isNotificationDisplayActive()); // an interval of 0: never
        // Non-ASCII text must come through the update round trip unchanged.
        das.setCustomAttributes(Collections.singletonMap("team", "\u03a9mega \u9752"));
        assertTrue(SdkHost.waitFor(() -> Collections.singletonMap("team", "\u03a9mega \u9752").equals(backendInstall().get("custom")), WAIT));
    }

    /** A static feed that fails, by a bodiless status or a refused connection, posts the feed failure. */
    @Test
    public void staticFeedFailuresReachTheFeedService() throws Exception {
        SdkHost.start();
        PushVideoFeedService feed = (PushVideoFeedService) service(ServiceBroker.SERVICE_PUSH_VIDEO_FEED);
        // Port 0 lets the system pick a free port; the handler answers 204 with length -1, which
        // HttpExchange sends with no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        server.start();
        List<String> url = Collections.singletonList("http://127.0.0.1:" + server.getAddress().getPort() + "/feed.json");
        try {
            Object error = SdkHost.awaitEvent(ServiceFeed.SERVICE_FEED, ServiceFeed.STATIC_FEED_FAILURE, () -> feed.requestStaticFeed(url), WAIT);
            assertEquals(204, ((ErrorResponse) error).getStatusCode());
        } finally {
            // After stop, the same address refuses connections, and that failure must post the
            // same event; only a non-null payload is required.
            server.stop(0);
        }
        assertNotNull(SdkHost.awaitEvent(ServiceFeed.SERVICE_FEED, ServiceFeed.STATIC_FEED_FAILURE, () -> feed.requestStaticFeed(url), WAIT));
    }

    /**
     * Without a user interval the policy's interval times the next notification check; an interval
     * the user sets keeps notifications on and, once the backend's policy carries it, times the check.
     */
    @Test
    public void userIntervalTimesTheNextNotificationCheck() {
        SdkHost.start();
        String check = PushVideoNotificationService.ACTION_NOTIFICATION_CHECK;
        // Firing the alarm runs the check, which schedules the next one. Without a user interval,
        // the gap is the policy's 21600000 ms (six hours), within a 5 s tolerance.
        SystemHost.fireAlarm(check);
        assertEquals(21600000L, alarmTime(check) - System.currentTimeMillis(), 5000);

        DataAccessService das = IncomingApiServiceLocator.getInstance().getDataAccessService();
        // 1800 seconds turns the display on at once. The check uses the value only after the
        // backend's policy carries it back into the preferences, giving 1800 * 1000 = 1800000 ms.
        das.setNotificationInterval(1800);
        assertTrue(das.isNotificationDisplayActive());
        assertTrue(SdkHost.waitFor(() -> Integer.valueOf(1800).equals(backendInstall().get("user_interval")), WAIT));
        ((PolicyService) service(ServiceBroker.SERVICE_POLICY)).requestPolicy();
        assertTrue(SdkHost.waitFor(() -> prefs().getUserNotificationInterval() != null, WAIT));
        SystemHost.fireAlarm(check);
        assertEquals(1800000L, alarmTime(check) - System.currentTimeMillis(), 5000);
    }

    /** A restart with the same app version sends nothing; after an update the SDK registers and sends the new id. */
    @Test
    public void appUpdateRenewsThePushRegistration() {
        SdkHost.start();
        // before is taken ahead of both configures, so before + 1 proves that the same-version
        // configure sent no subscription.
        int before = subscriptionRequests();
        long subscription = prefs().getSubscriptionId();
        new PushVideoAppRunner(mApp, SdkHost.backend().getEndpoint(), SdkHost.PROJECT_KEY).configure();

        // A higher versionCode makes the next configure see an app update.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode++;
        new PushVideoAppRunner(mApp, SdkHost.backend().getEndpoint(), SdkHost.PROJECT_KEY).configure();
        assertTrue(SdkHost.waitFor(() -> prefs().getSubscriptionId() != subscription, WAIT));
        assertEquals(before + 1, subscriptionRequests());
        Map<String, Object> renewed = SdkHost.backend().subscriptions().stream()
                .filter(s -> ((Number) s.get("subscription_id")).longValue() == prefs().getSubscriptionId()).findFirst().get();
        // The renewed subscription stays tied to the same install.
        assertEquals(backendInstall().get("install_id"), renewed.get("install_id"));
    }

    private static int subscriptionRequests() {
        // Counts recorded request lines that start with the subscription POST path, whatever
        // follows it.
        return (int) SdkHost.backend().requests().stream().filter(r -> r.startsWith("POST /2/subscription")).count();
    }

    @Test
    public void signInStoresProjectsAndWrongPasswordGivesError() {
        SdkHost.start();
        SessionService session = (SessionService) service(ServiceBroker.SERVICE_SESSION_MANAGER);
        // A wrong password is rejected with 401 and posted as a session error.
        Object error = SdkHost.awaitEvent(SessionService.ServiceSession.SERVICE_SESSION,
                SessionService.ServiceSession.SERVICE_SESSION_ERROR,
                () -> session.sendCreateSessionRequest(BackendStandIn.EMAIL, "wrong"), WAIT);
        assertEquals(401, ((ErrorResponse) error).getStatusCode());

        session.sendCreateSessionRequest(BackendStandIn.EMAIL, BackendStandIn.PASSWORD);
        // Success shows as projects saved in the preferences; the backend offers two, one of them
        // under key "1".
        assertTrue(SdkHost.waitFor(() -> prefs().getProjects() != null, WAIT));
        Project project = session.getProjects().get("1");
        assertEquals(BackendStandIn.PROJECT_KEY, project.getProjectKey());
        assertEquals(2, prefs().getProjects().size());
        // Selecting a project must make it the one getSelectedProject returns.
        session.setProject(project);
        assertEquals(project, session.getSelectedProject());
    }

    @Test
    public void testPushRequestReachesTheBackend() {
        SdkHost.start();
        PushVideoNotificationService push = (PushVideoNotificationService) service(ServiceBroker.SERVICE_PUSH_NOTIFICATIONS);
        // The test push request must succeed with a NotificationResponse. The backend's last
        // recorded notification request must carry this install's token and a success value of 1.
        Object response = SdkHost.awaitEvent(HttpRestClient.ServiceNotification.SERVICE_NOTIFICATION,
                HttpRestClient.ServiceNotification.NOTIFICATION_SUCCESS, push::requestTestGCMMessage, WAIT);
        assertTrue(response instanceof NotificationResponse);
        Map<String, Object> request = SdkHost.backend().notificationRequests()
                .get(SdkHost.backend().notificationRequests().size() - 1);
        assertEquals(prefs().getAccessToken(), request.get("access_token"));
        assertEquals(1, request.get("success"));
    }

    @Test
    public void shareIntentNamesTheProjectKeyAsReferrer() {
        // start returns the broker, whose share intent must end its text with the project key as
        // referrer.
        Intent share = SdkHost.start().buildShareIntent();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("&referrer=" + SdkHost.PROJECT_KEY));
    }

    @Test
    public void pausedNotificationsWaitForTheNextCheck() {
        SdkHost.start();
        PushVideoNotificationService push = (PushVideoNotificationService) service(ServiceBroker.SERVICE_PUSH_NOTIFICATIONS);
        // Pausing notifications must not stop the schedule: the next check is still set in the
        // future.
        push.setNotificationsActive(false);
        push.scheduleNextNotification();
        assertTrue(alarmTime(PushVideoNotificationService.ACTION_NOTIFICATION_CHECK) > System.currentTimeMillis());
    }
}
