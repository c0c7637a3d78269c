/*
 * Implements the public data-access API by looking up hosted services through the ServiceBroker by
 * string name and forwarding each call to them. Every public method except getAllAvailableVideos
 * first checks the platform level; below it, setters do nothing, boolean queries return false and
 * list queries return null. The three convenience setters all go through updateInstall, which can
 * also switch notification display on or off. getAllAvailableVideos builds on the two list
 * queries, merging watched videos with notification candidates into one sorted list.
 */
package com.sytatec.pvnsdkimpl;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.push.notification.KetchupNotificationVideoComparator;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;
import com.sytatec.pvnsdk.DataAccessService;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdk.VideoDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the data access API backed by the hosted services.
 */
public class DataAccessServiceImpl implements DataAccessService {
	
	/**
	 * Service broker for locating hosted services
	 */
	private ServiceBroker mServiceBroker = ServiceBroker.getInstance();
	
	/**
	 * Manages event handlers and updates
	 */
	private EventManager mEventManager;
	
    /**
     * ServiceBroker.getInstance() still runs on every API level through the field initializer.
     * Only the event manager lookup is skipped, which leaves mEventManager null below the
     * supported level, where the methods that post to it return early.
     */
    public DataAccessServiceImpl() {
		if (IncomingApiServiceLocator.isApiLevelSupported()) {
	    	mEventManager = mServiceBroker.getEventManager();
		}
    }
	
	/**
	 * Callback through which getVideo and getAString hand back their value once the posted task
	 * runs on the event manager.
	 */
	public interface Result<T> {
		public void onResult(T t);
	}
	
	/**
	 * The callback is not called before this returns; it runs later when the event manager
	 * executes the posted task. Both paths return the same value, so the return does not show
	 * whether a task was posted.
	 */
	public int getVideo(final boolean deliverOnUITHread,final Result<UnifiedVideoDescriptor> result) {
		if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
			return -5000;
		}
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				result.onResult(new VideoEntity());
			}
		};
		// mEventManager was set in the constructor only when the level check passed, and the check
		// above repeats it, so it is non-null here.
		mEventManager.postRunable(r);
		return -5000;
	}
	
	public int getAString(final boolean deliverOnUITHread,final Result<String> result) {
		if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
			return -5000;
		}
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				result.onResult("fred");
			}
		};
		mEventManager.postRunable(r);
		return -5000;
	}


    @Override
    public void updateInstall(int minNotificationCooldownSeconds, Map<String, String> customKeyValues,
                              Map<String, String> targetKeyValues) {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return;
        }
        // -1 means leave the interval unchanged and skips this step. Any other value also sets
        // display: 0 turns notifications off, and a value such as 300 turns them on. The value,
        // including -1, is still passed to the session service below.
        if (minNotificationCooldownSeconds != -1) setNotificationDisplayActive(minNotificationCooldownSeconds != 0);
		SessionService sessionService = (SessionService) mServiceBroker.getService("com.sytatec.au.network.SessionSDK");
        sessionService.updateInstall(minNotificationCooldownSeconds, customKeyValues, targetKeyValues);
    }


    @Override
    public void setNotificationInterval(int minNotificationCooldownSeconds) {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return;
        }
        // Passing null for both maps leaves the custom and targeting attributes unchanged.
        updateInstall(minNotificationCooldownSeconds, null, null);
    }

    @Override
    public void setTargetAttributes(Map<String, String> targetKeyValues) {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return;
        }
        // -1 keeps the interval and the notification display setting as they are.
        updateInstall(-1, null, targetKeyValues);
    }

    @Override
    public void setCustomAttributes(Map<String, String> customKeyValues) {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return;
        }
        // -1 keeps the interval and the notification display setting as they are.
        updateInstall(-1, customKeyValues, null);
    }

    @Override
    public void setNotificationDisplayActive(boolean displayNotifications) {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return;
        }
        // The cast expects the broker to register this service under that name; another type there
        // would throw ClassCastException.
        PushVideoNotificationService service = (PushVideoNotificationService)
                mServiceBroker.getService("com.sytatec.au.push.PushVideoNotificationService");
        service.setNotificationsActive(displayNotifications);
    }

    @Override
    public boolean isNotificationDisplayActive() {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return false;
        }
        PushVideoNotificationService service = (PushVideoNotificationService)
                mServiceBroker.getService("com.sytatec.au.push.PushVideoNotificationService");
        return service.isNotificationDisplayActive();
    }

    /**
     * @return video(s) designated to be displayed in the notification, null if not supported
     */
    @Override
    public List<? extends VideoDescriptor> getNotificationCandidates() {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            // Callers must handle null here, as getAllAvailableVideos does.
            return null;
        }
        PushVideoNotificationService service = (PushVideoNotificationService)
                mServiceBroker.getService("com.sytatec.au.push.PushVideoNotificationService");
        return service.getNotificationCandidates();
    }

    @Override
    public List<? extends VideoDescriptor> getPrefetchQueue() {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return null;
        }
        PushVideoDownloadService service = (PushVideoDownloadService) mServiceBroker.getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
        return service.getDownloadCandidates();
    }

    @Override
    public List<? extends VideoDescriptor> getWatchedVideos() {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return null;
        }
        DataService service = (DataService) mServiceBroker.getService("com.sytatec.au.database.DataServiceSDK");
        final Map<String, ? extends UnifiedVideoDescriptor> videoDescriptorMap = service.getWatchedVideos();
        // Copies the map's values into a new list, so changing the returned list does not change
        // the map. Order follows the map's iteration order.
        return new ArrayList<UnifiedVideoDescriptor>(videoDescriptorMap.values());
    }

    /**
     * There is no level check here. Below the supported level both queries return null, so the
     * result is an empty list.
     */
    @Override
    public List<? extends VideoDescriptor> getAllAvailableVideos() {
        final List<UnifiedVideoDescriptor> videoList = new ArrayList<UnifiedVideoDescriptor>();
        final List<? extends VideoDescriptor> watched = getWatchedVideos();
        if (watched != null) {
            // The cast is unchecked and is not verified at runtime. It relies on both services
            // returning UnifiedVideoDescriptor elements.
            videoList.addAll((Collection<? extends UnifiedVideoDescriptor>) watched);
        }
        final List<? extends VideoDescriptor> candidates = getNotificationCandidates();
        if (candidates != null) {
            // addAll does not remove duplicates, so a video present in both lists appears twice.
            videoList.addAll((Collection<? extends UnifiedVideoDescriptor>) candidates);
        }
        // Order is set entirely by the comparator; Collections.sort is stable, so elements it
        // ranks equal keep watched-before-candidate order.
        Collections.sort(videoList, new KetchupNotificationVideoComparator());
        return videoList;
    }

    @Override
    public void enablePrefetch(boolean enable) {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return;
        }
        PushVideoDownloadService service = (PushVideoDownloadService) mServiceBroker.getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
        // This only toggles background downloading. Videos already in the queue stay there, and
        // getPrefetchQueue still returns them.
        service.setDownloadEnabled(enable);
    }

    @Override
    public boolean isPrefetchEnabled() {
        if (!IncomingApiServiceLocator.isApiLevelSupported() ) {
            return false;
        }
        PushVideoDownloadService service = (PushVideoDownloadService) mServiceBroker.getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
        return service.isPrefetchEnabled();
    }

}
