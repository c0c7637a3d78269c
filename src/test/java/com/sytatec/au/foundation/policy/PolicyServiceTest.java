package com.sytatec.au.foundation.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sytatec.au.foundation.service.ServiceBroker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertEquals(Long.valueOf(21600), policy.getNotificationInterval().first);
        assertEquals(Long.valueOf(43200), policy.getNotificationInterval().second);
        assertEquals(900, policy.getExtractionIntervalSeconds(1204));
        assertEquals(3600, policy.getExtractionIntervalSeconds(39));
        assertFalse(policy.shouldExtractOnAnyNetwork(39));
        assertFalse(policy.shouldUseStaticFeed());
        assertEquals(Double.valueOf(0.5), policy.getColdStartFeatureWeights().get("vid_duration"));
        assertEquals(Double.valueOf(0.25), policy.getColdStartDummyFeatureWeights().get("channel").get("news"));

        service.updatePolicy(policy);
        assertEquals(policy, new PolicyService(RuntimeEnvironment.getApplication()).getPolicy());
    }
}
