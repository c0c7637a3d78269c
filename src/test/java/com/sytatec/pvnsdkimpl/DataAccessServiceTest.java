/*
 * Checks the lists and switches of the public DataAccessService against the SDK's stored videos.
 * One test runs the whole path: start-up feed, downloads, a viewed video. The other forces a low
 * Build.VERSION.SDK_INT and checks that the result calls return without calling back.
 */
package com.sytatec.pvnsdkimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Build;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;
import com.sytatec.pvnsdk.DataAccessService;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdk.VideoDescriptor;
import com.sytatec.testhost.SdkHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataAccessServiceTest {

    /**
     * Casts each descriptor to UnifiedVideoDescriptor, so a list holding any other VideoDescriptor
     * fails with ClassCastException.
     */
    private static List<String> ids(List<? extends VideoDescriptor> videos) {
        List<String> ids = new ArrayList<>();
        for (VideoDescriptor video : videos) {
            ids.add(((UnifiedVideoDescriptor) video).getVideo_id());
        }
        return ids;
    }

    /** Feed stored, then downloaded, then one video watched: each list of the data API follows. */
    @Test
    public void listsAndSwitchesFollowTheStoredVideos() throws Exception {
        ServiceBroker broker = SdkHost.start();
        DataService data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        DataAccessService api = IncomingApiServiceLocator.getInstance().getDataAccessService();
        List<String> all = Arrays.asList("custom:1", "custom:2", "custom:3", "custom:4", "custom:5");
        // The feed is stored in the background, so this polls for up to 10 s until all five ids
        // are queued for prefetch. containsAll allows more ids.
        assertTrue(SdkHost.waitFor(() -> ids(api.getPrefetchQueue()).containsAll(all), 10000));
        // Nothing is downloaded yet, so there is nothing to notify about.
        assertTrue(api.getNotificationCandidates().isEmpty());

        SdkHost.downloadAll();
        ((PushVideoNotificationService) broker.getService(ServiceBroker.SERVICE_PUSH_NOTIFICATIONS))
                .videoViewed(data.getVideo("custom:3"));
        // After downloadAll and the view, no video is left to prefetch.
        assertTrue(api.getPrefetchQueue().isEmpty());
        assertEquals(Arrays.asList("custom:3"), ids(api.getWatchedVideos()));
        // custom:2's embargo ended within 48 hours, so it leads; the rest newest first
        assertEquals(Arrays.asList("custom:2", "custom:1", "custom:4", "custom:5"), ids(api.getNotificationCandidates()));
        // custom:3 is watched, so it drops out of the candidates but stays in the full list, in
        // third place.
        assertEquals(Arrays.asList("custom:2", "custom:1", "custom:3", "custom:4", "custom:5"), ids(api.getAllAvailableVideos()));

        // Each switch is set both ways, so a getter that always returns one value fails.
        api.setNotificationDisplayActive(false);
        assertFalse(api.isNotificationDisplayActive());
        api.setNotificationDisplayActive(true);
        assertTrue(api.isNotificationDisplayActive());
        api.enablePrefetch(false);
        assertFalse(api.isPrefetchEnabled());
        api.enablePrefetch(true);
        assertTrue(api.isPrefetchEnabled());
    }

    /** Below the supported API level getVideo and getAString return early, as the other calls do. */
    @Test
    public void resultCallsReturnEarlyBelowTheSupportedLevel() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field read by all code in the JVM, so the real value is saved and
        // restored in finally.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.HONEYCOMB_MR2);
        try {
            DataAccessServiceImpl api = new DataAccessServiceImpl();
            // -5000 is the early-return result. The callbacks call fail(), so any callback made
            // would fail the test.
            assertEquals(-5000, api.getVideo(false, video -> fail()));
            assertEquals(-5000, api.getAString(false, string -> fail()));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
