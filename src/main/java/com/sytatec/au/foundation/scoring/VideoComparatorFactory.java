package com.sytatec.au.foundation.scoring;

import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.prefetch.KetchupDownloadVideoComparator;
import com.sytatec.au.sdk.push.notification.KetchupNotificationVideoComparator;

import java.util.Comparator;

/**
 * Returns the right comparator depending on the use case (download or notification).
 * Uses the Bolognese score comparator when the policy selects the Bolognese algorithm.
 */

public class VideoComparatorFactory {

    /**
     * A policy algorithm name of exactly "Bolognese" (case-sensitive) wins over the use case. That
     * comparator ignores forDownload and both time arguments.
     */
    private static Comparator<UnifiedVideoDescriptor> getComparator(boolean forDownload,long currentTimeMs, long embargoPriorityWindow) {

        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        PolicyService policyService = (PolicyService) serviceBroker.getService("com.sytatec.au.service.PolicyService");
        Policy policy = policyService.getPolicy();

        // A null name falls through to the use-case comparators.
        String algo = policy.getScoreAlgorithmName();
        if (algo != null && algo.equals("Bolognese"))
        {
            return new ScoreComparator();

        }
        if (forDownload) {
            return new KetchupDownloadVideoComparator(currentTimeMs, embargoPriorityWindow);
        } else {
            // The embargo window applies only to the download comparator.
            return new KetchupNotificationVideoComparator(currentTimeMs);
        }
    }

    /**
     *
     * @param currentTimeMs current time in ms
     * @param embargoPriorityWindow embargo priority window
     */
    public static Comparator<UnifiedVideoDescriptor> getDLComparator(long currentTimeMs, long embargoPriorityWindow) {
        boolean forDownload = true;
        return getComparator(forDownload, currentTimeMs,embargoPriorityWindow);
    }

    /**
     * This comparator is used for pull and push only.
     */
    public static Comparator<UnifiedVideoDescriptor> getNotificationComparator() {
        boolean forDownload = false;
        // No embargo window on the notification path; the Bolognese comparator ignores both values.
        return getComparator(forDownload, System.currentTimeMillis() ,0);
    }
}
