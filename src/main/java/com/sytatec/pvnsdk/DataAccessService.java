package com.sytatec.pvnsdk;

import java.util.List;
import java.util.Map;

/**
 * Callers reach an implementation through IncomingApiServiceLocator.getDataAccessService(). In
 * updateInstall, -1 for the interval and null for either map mean "leave unchanged", so neither
 * can itself be stored as a value. The single-value setters are built on that rule. List getters
 * use a wildcard element type so an implementation can return lists of its own VideoDescriptor
 * subtype. Callers can read those elements but cannot add to the lists through that type.
 */
public interface DataAccessService {

    /**
     * Update install settings with any combination of specified values. Values not specified are left unchanged.
     * @param minNotificationCooldownSeconds if != -1 will update the notification interval.
     * @param customKeyValues if != null will update the custom attributes.
     * @param targetKeyValues if != null will update the targeting attributes.
     */
    void updateInstall(int minNotificationCooldownSeconds, Map<String, String> customKeyValues,
                       Map<String, String> targetKeyValues);

    /**
     * Convenience method for {@link #updateInstall(int, java.util.Map, java.util.Map)}
     * @param minNotificationCooldownSeconds if != -1 will update the notification interval.
     */
    void setNotificationInterval(int minNotificationCooldownSeconds);

    /**
     * Convenience method for {@link #updateInstall(int, java.util.Map, java.util.Map)}
     * @param customKeyValues if != null will update the custom attributes.
     */
    void setCustomAttributes(Map<String, String> customKeyValues);

    /**
     * Convenience method for {@link #updateInstall(int, java.util.Map, java.util.Map)}
     * @param targetKeyValues if != null will update the targeting attributes.
     */
    void setTargetAttributes(Map<String, String> targetKeyValues);

    /**
     * @param displayNotifications true to display notifications when available; false otherwise
     */
    void setNotificationDisplayActive(boolean displayNotifications);

    /**
     * @return true if notifications are active
     */
    boolean isNotificationDisplayActive();

    /**
     * The notification candidates are the videos available to be displayed in the notification.
     * @return list of videos available to be displayed in the notification.
     */
    List<? extends VideoDescriptor> getNotificationCandidates();

    /**
     * @return Videos that are queued for download
     */
    List<? extends VideoDescriptor> getPrefetchQueue();

    /**
     * @return watched videos
     */
    List<? extends VideoDescriptor> getWatchedVideos();

    /**
     * @return all videos available to the user, sorted
     */
    List<? extends VideoDescriptor> getAllAvailableVideos();

    /**
     * Allow prefetch of videos in the background.
     * @param enable true to allow prefetch; false otherwise
     */
    void enablePrefetch(boolean enable);

    /**
     * @return true if enabled
     */
    boolean isPrefetchEnabled();

}
