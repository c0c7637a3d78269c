/*
 * Checks that the notification interval follows user presence once the policy turns on
 * delay_while_idle. The test starts the SDK, injects a notification policy and then sends
 * screen-off and user-present broadcasts. After each broadcast, the main looper is idled so
 * UserPresenceContext sees it before RuleBasedTiming and PushVideoNotificationService are queried.
 */
package com.sytatec.au.sdk.push.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sytatec.au.foundation.context.UserPresenceContext;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.notification.RuleBasedTiming;
import com.sytatec.testhost.SdkHost;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuleBasedTimingTest {

    @Test
    public void awayUserGetsTheIdleIntervalWithDelayWhileIdle() throws Exception {
        // the receiver of an earlier test's application is gone: let the SDK's start register anew
        Field receiver = UserPresenceContext.class.getDeclaredField("receiver");
        // The field is static and private, so reflection is the only way to clear it between tests
        // that share the JVM.
        receiver.setAccessible(true);
        receiver.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        ServiceBroker broker = SdkHost.start();
        // This builds {"policy":{"notification":{"delay_while_idle":true,"interval":[60,3600]}}},
        // with the interval values in seconds.
        Map<String, Object> notification = new HashMap<String, Object>();
        notification.put("delay_while_idle", true);
        notification.put("interval", Arrays.asList(60, 3600));
        Map<String, Object> policy = new HashMap<String, Object>();
        policy.put("notification", notification);
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("policy", policy);
        ((PolicyService) broker.getService(ServiceBroker.SERVICE_POLICY)).getPolicy().updateFrom(data);
        PushVideoNotificationService notifications = (PushVideoNotificationService) broker.getService(ServiceBroker.SERVICE_PUSH_NOTIFICATIONS);

        // Broadcasts are only delivered when the main looper runs, so idle() must follow before
        // any assertion.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(RuleBasedTiming.rightContextForNotification());
        // The away user gets the second interval entry: 3600 s × 1000 = 3600000 ms.
        assertEquals(3600000L, notifications.calculateNotificationInterval());

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RuleBasedTiming.rightContextForNotification());
        // Once the user is present, the first entry applies: 60 s × 1000 = 60000 ms.
        assertEquals(60000L, notifications.calculateNotificationInterval());
    }
}
