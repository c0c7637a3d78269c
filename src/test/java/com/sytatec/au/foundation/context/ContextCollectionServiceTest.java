/*
 * Drives the context collection service end to end under Robolectric. Device state (battery,
 * screen, headset, rotation, location, wifi, mobile network and cell) is set through shadows and
 * broadcasts, one fetch is awaited and each returned value is checked. A sensation recorded
 * afterwards must store the same values as JSON. A second case holds ActivityContext.lock so that
 * two fetches overlap, and checks that each callback gets its own map. Static fields of
 * UserPresenceContext, HeadSetContext, LocationContext and ActivityContext are reset or set by
 * hand because they outlive a single test's application.
 */
package com.sytatec.au.foundation.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.Surface;

import com.activityrecognition.ActivityHandler;
import com.activityrecognition.ActivityRecognitionIntentService;
import com.sytatec.au.foundation.context.ContextCollectionService.ISDK_ACTIVITY_TYPE;
import com.sytatec.au.foundation.context.ContextCollectionService.ISDK_CONTEXT_TYPE;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.testhost.SdkHost;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class ContextCollectionServiceTest {

    /** One fetch through the broker's service on device state set through Robolectric; a sensation then carries it. */
    @Test
    public void fetchHandsBackDeviceContextAndSensationsCarryIt() throws Exception {
        // the receivers of an earlier test's application are gone: let start() register anew
        UserPresenceContext.receiver = null;
        HeadSetContext.headset = null;
        LocationContext.listener = null;
        LocationContext.lastLocation = null;
        Application app = RuntimeEnvironment.getApplication();
        // SdkHost.start() comes after the resets so that its start-up registers fresh receivers
        // and listeners on this application.
        ServiceBroker broker = SdkHost.start();

        // Level 114 of scale 200 is what the fetch must report as battery 0.57 (114 / 200); the
        // broadcast is sticky, so a receiver registered later still sees it.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 114)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // A non-sticky screen-off broadcast, expected back as user presence 0.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // The rotation set on the default display is read back unchanged as the orientation value.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(57.64911);
        loc.setLongitude(10.40744);
        // The geohash asserted below is computed from this last known network-provider location.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        // wifi connected (the active network stays mobile, so no sensation upload removes the row read below)
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("HomeNet");
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        shadowOf(wm).setConnectionInfo(wifi);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi and mobile are both set connected; the wifi entry gives the wifi state, and the
        // mobile one, with LTE, gives the mobile state and the "4G" generation.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        GsmCellLocation cell = new GsmCellLocation();
        // Location area 17 and cell 4242 are expected back joined as "17:4242".
        cell.setLacAndCid(17, 4242);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
        // MD5 of the SSID's UTF-8 bytes as 32 lowercase hex digits: BigInteger with signum 1 keeps
        // the value non-negative, and %032x restores leading zeros that BigInteger would drop.
        String ssidMd5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(wifi.getSSID().getBytes("UTF-8"))));
        DataService data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
        // Runs the main looper's pending work so the broadcasts above are delivered before the
        // fetch reads the state.
        shadowOf(Looper.getMainLooper()).idle();
        // the local time is 02:xx, a time at home: the fetch counts this wifi for home
        TimeZone zone = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a whole-hour offset in -12..+11 that makes the local hour 2. For example, at 20
        // UTC floorMod(2 - 20 + 12, 24) - 12 = 6, so GMT+06:00 gives 02; at 5 UTC the offset is
        // -3.
        int offset = Math.floorMod(2 - utcHour + 12, 24) - 12;
        // %+03d always writes a sign and two digits, as in GMT+06:00 or GMT-03:00.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));

        ContextCollectionService service = (ContextCollectionService) broker.getService(ServiceBroker.SERVICE_CONTEXT_COLLECTION);
        final AtomicReference<Map<ISDK_CONTEXT_TYPE, Object>> result = new AtomicReference<Map<ISDK_CONTEXT_TYPE, Object>>();
        // No activity sample is recorded, so this fetch takes a fresh one and waits out the
        // sampling period.
        ActivityContext.actRecorded = 0;
        // Passes an empty type list and false as the last argument; the assertions below still
        // expect all these types back.
        service.fetchContextData(new ArrayList<ISDK_CONTEXT_TYPE>(), r -> result.set(r), false);
        // the device's recognition service reports while ActivityContext samples (25 s)
        Intent activity = new Intent(app, ActivityRecognitionIntentService.class)
                .putExtra("activity_types", new int[] { 3, 7, 4 }).putExtra("confidences", new int[] { 70, 20, 10 });
        // 40 s leaves room for the 25 s sampling period.
        long end = System.currentTimeMillis() + 40000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            // The recognition report is restarted every second until the callback fires, so at
            // least one arrives while sampling runs; waitFor returns early once the result is set.
            Robolectric.buildService(ActivityRecognitionIntentService.class, activity).create().startCommand(0, 1);
            SdkHost.waitFor(() -> result.get() != null, 1000);
        }
        // The default zone is restored before any assertion, so a failing one cannot leave the
        // altered zone to later tests.
        TimeZone.setDefault(zone);
        Map<ISDK_CONTEXT_TYPE, Object> values = result.get();
        assertNotNull("no context within 40 s", values);
        assertEquals(0.57, (Double) values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_BATTERY), 1e-6);
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_CHARGING));
        assertEquals(0, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_USER_PRESENCE));
        // The expected geohash of the location set above.
        assertEquals("u4pruy", values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_GEOHASH));
        assertEquals(2, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_STATE));
        assertEquals(ssidMd5, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_SSID_MD5));
        assertEquals("00:11:22:33:44:55", values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WIFI_BSSID));
        // Counted at home because the fetch ran at local hour 02 while this wifi was connected.
        assertEquals(1, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_HOME));
        assertEquals(-1, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_AT_WORK)); // no wifi counted at work
        assertEquals(2, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_STATE));
        assertEquals("4G", values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_GEN));
        assertEquals("17:4242", values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_WWAN_ID));
        assertEquals(1, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_HEADPHONES));
        assertEquals(Surface.ROTATION_90, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ORIENTATION));
        Map<ISDK_ACTIVITY_TYPE, Double> activities = new HashMap<ISDK_ACTIVITY_TYPE, Double>();
        activities.put(ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_stationary, 0.7);
        activities.put(ISDK_ACTIVITY_TYPE.ISDK_ACTIVITY_walking, 0.2);
        // The confidences 70 and 20 come back divided by 100; the report with confidence 10 has no
        // entry in the expected map.
        assertEquals(activities, values.get(ISDK_CONTEXT_TYPE.ISDK_CONTEXT_TYPE_ACTIVITY));

        // a sensation recorded with context stores it under "context" (the activity sample is reused)
        SensationService sensations = (SensationService) broker.getService(ServiceBroker.SERVICE_SENSATION);
        // Records with the service's default context types; the row is written asynchronously,
        // hence the polling below.
        sensations.recordSensationWithContextInformation(new SensationBuilder(SensationBuilder.SensationTypes.ISDK_NOTIFICATION_CLEARED_EVENT),
                sensations.getDefaultContextTypesForSensations());
        final AtomicReference<JSONObject> stored = new AtomicReference<JSONObject>();
        assertTrue("no sensation stored", SdkHost.waitFor(() -> {
            // Polls for the stored row of this event type and parses its end_data JSON for the
            // "context" object.
            Cursor c = data.query("SELECT end_data FROM newsensation WHERE event_type = 1206");
            try {
                if (c != null && c.moveToFirst()) {
                    stored.set(new JSONObject(c.getString(0)).getJSONObject("context"));
                }
            } catch (Exception e) {
                // Rethrows unchecked so that a JSON or database error fails the test from inside
                // the lambda.
                throw new RuntimeException(e);
            } finally {
                // The cursor is closed on every poll, whether or not the row was found.
                if (c != null) c.close();
            }
            return stored.get() != null;
        }, 10000));
        JSONObject context = stored.get();
        assertEquals(0.57, context.getDouble("battery"), 1e-6);
        assertEquals(0, context.getInt("user_presence"));
        assertEquals(ssidMd5, context.getString("wifi_ssid_md5"));
        assertEquals(1, context.getInt("at_home"));
        // The activity values are nested as a JSON object keyed by activity name.
        assertEquals(0.7, context.getJSONObject("activity").getDouble("stationary"), 1e-6);
    }

    /** A fetch begun while an earlier one still waits for the activity sample hands each caller its own values. */
    @Test
    public void overlappingFetchesHandBackSeparateValues() {
        ServiceBroker broker = SdkHost.start();
        ContextCollectionService service = (ContextCollectionService) broker.getService(ServiceBroker.SERVICE_CONTEXT_COLLECTION);
        // A handler is set directly, so the fetch has one without the recognition set-up of the
        // first case.
        ActivityContext.actHandler = new ActivityHandler(RuntimeEnvironment.getApplication());
        ActivityContext.actRecorded = System.currentTimeMillis(); // a recent sample: no 25 s wait
        final AtomicReference<Map<ISDK_CONTEXT_TYPE, Object>> first = new AtomicReference<Map<ISDK_CONTEXT_TYPE, Object>>();
        final AtomicReference<Map<ISDK_CONTEXT_TYPE, Object>> second = new AtomicReference<Map<ISDK_CONTEXT_TYPE, Object>>();
        // While this thread holds the lock, the first fetch blocks at its activity step, so the
        // second call starts before the first has produced its result.
        synchronized (ActivityContext.lock) { // the first fetch waits at the activity sample
            service.fetchContextData(new ArrayList<ISDK_CONTEXT_TYPE>(), r -> first.set(r), false);
            service.fetchContextData(new ArrayList<ISDK_CONTEXT_TYPE>(), r -> second.set(r), false);
        }
        // Both callbacks must fire within 10 s once the lock is released.
        assertTrue(SdkHost.waitFor(() -> first.get() != null && second.get() != null, 10000));
        // Distinct map instances show that the two fetches do not share one result map.
        assertNotSame(first.get(), second.get());
    }
}
