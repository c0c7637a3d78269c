package com.sytatec.pvnsdk;

import android.os.Build;

/**
 * Locator for the Incoming API service entities implementations.
 * <p>
 * This class provides access to implementation specific instances of the service given their
 * respective API definition classes. This allows for clients of the SDK to only know about
 * the API definition classes.
 */
public class IncomingApiServiceLocator {

	private final DataAccessService mApiManager;
	private final VideoPlaybackEventService mVideoEventApi;
	/**
	 * Null before init() and after exit(). getInstance() then returns null, so callers need to
	 * check it.
	 */
	private static IncomingApiServiceLocator sInstance = null;
	
	private IncomingApiServiceLocator(DataAccessService apiMgr,VideoPlaybackEventService videoEventApi) {
		mApiManager = apiMgr;
		mVideoEventApi = videoEventApi;
		// Only the event service is required. A null data access service is stored and later
		// handed out as is.
		if (mVideoEventApi == null) {
			throw new RuntimeException("??? no video event api");
		}
	}
	
	/**
	 * Initializes the service locator with the service implementations. Until this 
	 * call is made, service accessor methods in this class are undefined.
	 * @param apiMgr The data access service implementation
	 * @param videoEventApi The video playback event service implementation
	 * @throws IllegalStateException If the service locator is already initialized
	 * @see #getDataAccessService()
	 * @see #exit()
	 */
	public static void init(DataAccessService apiMgr,VideoPlaybackEventService videoEventApi) {
		// Re-initializing needs exit() first. A second init() fails even with identical arguments.
		if (sInstance != null) {
			throw new IllegalStateException("Duplicate initialization");
		}
		sInstance = new IncomingApiServiceLocator(apiMgr,videoEventApi);
	}
	
	/**
	 * @return Singleton accessor
	 * @see #init(DataAccessService, VideoPlaybackEventService)
	 */
	public static IncomingApiServiceLocator getInstance() {
		return sInstance;
	}
	
	public DataAccessService getDataAccessService() {
		return mApiManager;
	}
	
	public VideoPlaybackEventService getVideoPlaybackEventService() {
		return mVideoEventApi;
	}


	/**
	 * @return true if SDK is supported by hosting OS platform; false otherwise
	 */
	public static boolean isApiLevelSupported() {
		// Below API 14 every implementation method returns early, either doing nothing or
		// returning false or null.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * Clears the singleton instance
	 */
	public static void exit() {
		sInstance = null;
	}

}
