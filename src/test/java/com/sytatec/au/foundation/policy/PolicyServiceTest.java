/*
 * Starts a broker so the policy service installs its bundled default policy, then checks decoded
 * values and that the policy saved through updatePolicy is the one a new PolicyService loads. A
 * second case feeds the bundled JSON back with a logo URL that has no path and checks that no logo
 * file results. The broker is shut down after each case.
 */
package com.sytatec.au.foundation.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sytatec.au.foundation.encodable.EncodingUtils;

import com.sytatec.au.foundation.service.ServiceBroker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PolicyServiceTest {

    @After
    public void tearDown() {
        ServiceBroker.exit();
    }

    // First start: the bundled default policy is installed and decoded; saved and loaded again it
    // is the same policy.
    @Test
    public void defaultPolicyDecodesAndRoundTrips() {
        ServiceBroker broker = new ServiceBroker();
        broker.init(RuntimeEnvironment.getApplication());
        PolicyService service = (PolicyService) broker.getService(ServiceBroker.SERVICE_POLICY);

        Policy policy = service.getPolicy();
        // In the default policy the notification interval pair runs from 21600 to 43200.
        assertEquals(Long.valueOf(21600), policy.getNotificationInterval().first);
        assertEquals(Long.valueOf(43200), policy.getNotificationInterval().second);
        // Extraction intervals differ by event type: 900 for 1204 and 3600 for 39.
        assertEquals(900, policy.getExtractionIntervalSeconds(1204));
        assertEquals(3600, policy.getExtractionIntervalSeconds(39));
        assertFalse(policy.shouldExtractOnAnyNetwork(39));
        assertFalse(policy.shouldUseStaticFeed());
        assertEquals(Double.valueOf(0.5), policy.getColdStartFeatureWeights().get("vid_duration"));
        assertEquals(Double.valueOf(0.25), policy.getColdStartDummyFeatureWeights().get("channel").get("news"));

        service.updatePolicy(policy);
        // A new PolicyService on the same application reads what updatePolicy stored, and it must
        // equal the policy saved.
        assertEquals(policy, new PolicyService(RuntimeEnvironment.getApplication()).getPolicy());
    }

    // A logo URL without a path (a bare host) names no logo file.
    @Test
    public void logoUrlWithoutPathGivesNoLogo() throws Exception {
        ServiceBroker broker = new ServiceBroker();
        broker.init(RuntimeEnvironment.getApplication());
        PolicyService service = (PolicyService) broker.getService(ServiceBroker.SERVICE_POLICY);
        // The \A delimiter makes the scanner return the whole resource as one token; only the null
        // logo entry is replaced.
        String json = new Scanner(getClass().getResourceAsStream(PolicyService.DEFAULT_POLICY_FILE), "UTF-8")
                .useDelimiter("\\A").next().replace("\"logo\": null", "\"logo\": \"http://127.0.0.1\"");

        service.updatePolicy((Policy) EncodingUtils.deserialize(json, Policy.class));
        // The URL is kept as given, while the logo lookup below yields null.
        assertEquals("http://127.0.0.1", service.getPolicy().getBrandingLogoUrl());
        assertNull(service.getBrandingLogo());
    }
}
