package com.sytatec.au.foundation.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a service which registers an app, creates a session, and acquires project info for an
 * app and user.
 */
public class SessionService implements IncomingServiceInterface, EventListener {

    /** The Constant TAG. */
    protected static final String TAG = SessionService.class.getName();
    
    /**
     * Event class for session results; onEvent handles only the success and error codes below.
     */
    public interface ServiceSession {

        /** The Constant SERVICE_SESSION identifies session events. */
        int SERVICE_SESSION = 0x09;
        
        int SERVICE_SESSION_SUCCESS = 0x00;
        
        int SERVICE_SESSION_ERROR = 0x01;
    }
    
    /**
     * Event class for install results; onEvent acts only on INSTALL_SUCCESS and ignores the update
     * codes.
     */
    public interface ServiceInstall {

        int INSTALL_SERVICE_ID = 0x01;
        
        /** The install success. */
        int INSTALL_SUCCESS = 0x00;
        
        /** The install error. */
        int INSTALL_ERROR = 0x01;
        
        int INSTALL_UPDATE_SUCCESS = 0x02;
        
        int INSTALL_UPDATE_ERROR = 0x03;
        
    }
    
    /** The Constant ERROR_NETWORK. */
    public static final int ERROR_NETWORK = 0x03;
    
    /** The Constant SESSION_DELETED. */
    public static final int SESSION_DELETED = 0x02;

    /** The context. */
    protected final Context mContext;

    /**
     * Preference key holding the selected project as serialized JSON, written by setProject and
     * read by getSelectedProject.
     */
    private static final String PREF_SELECTED_PROJECT = "SELECTED_PROJECT";
    
    /** The service broker. */
    private ServiceBroker mServiceBroker;

    /** Cached map of projects. */
    private Map<String, Project> mProjects;
    
    /** The prefs. */
    private IncomingPreferencesSDK mPrefs;

    /**
     * Instantiates a new session service.
     * 
     * @param context the context
     */
    public SessionService(
            final Context context) {

        // mServiceBroker and mPrefs stay null until configure() runs, so every other method needs
        // configure() first.
        mContext = context;
    }

    /**
     * Parses the file delete session.
     * 
     * @param result A JSON formatted String in the form of:
     * <code>{"session": {"token": "???"}} or
     * <code>{"error": {"message": "???", "status": "404"}}
     * @return The result code.
     * @throws JSONException If JSON is not as expected.
     */
    protected static int parseFileDeleteSession(final String result)
            throws JSONException {

        // Verify response content
        if (null != result) {

            JSONObject jObject;

            // -----------------------------------------------------------------
            // Parse response
            // -----------------------------------------------------------------
            jObject = new JSONObject(result);
            
            // Malformed JSON has already thrown JSONException from the constructor above; a null
            // result never reaches this check.
            if (!jObject.isNull("session")) {
                return SESSION_DELETED;
            }

            if (!jObject.isNull("error")) {

                // Validate first child
                JSONObject sessionJSON = jObject.getJSONObject("error");

                if (!sessionJSON.isNull("message")
                        && !sessionJSON.isNull("status")) {

                    if (sessionJSON.getString("status").equals("401")) {
                        return SESSION_DELETED;

                    }
                }
            }
        }

        // Any other error, or no reply at all, is no deletion.
        return ERROR_NETWORK;
    }

    /**
     * This is a no-Op in the client.
     * 
     * @param jObject
     *            the j object
     * @throws JSONException
     *             the jSON exception
     */
    protected void doCheckPolicy(final JSONObject jObject)
            throws JSONException {
    }

    /**
     * Sends an update of the install.
     * 
     * @param interval The interval at which pushes are sent.
     * @param deviceProfile A Map of custom device profiles to be sent to the server.
     * @param appSegments A Map of segments mapping the tags to their custom answers.
     */
    public void updateInstall(final int interval, final Map<String, String> deviceProfile, Map<String, String> appSegments) {

    	// Uses whatever token preferences hold, which is the one saved on INSTALL_SUCCESS once an
    	// install has succeeded.
    	InstallUpdateRequest installUpdateRequest = new InstallUpdateRequest(mPrefs.getAccessToken(), deviceProfile, interval, appSegments);
        HttpRestClient client = (HttpRestClient) mServiceBroker.getService("com.sytatec.au.network.HttpRestClient");
        client.makePutRequest(installUpdateRequest);
    }

    /**
     * Send install.
     * 
     * @param projectKey the project key
     */
    public void sendInstallRequest(final String projectKey) {

    	// A null or empty key sends nothing and posts no event.
    	if (projectKey == null || projectKey.isEmpty()) {
    		if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.w(TAG,"Project key not set. Skipping install request.");
			}
			return;
		}
    	
        try {
        	String deviceModel = android.os.Build.MODEL;
            String deviceBrand = android.os.Build.BRAND;
            String locale = Locale.getDefault().toString();
            
            // Width and height are in pixels of the default display.
            Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            int screenSizeWidth = display.getWidth();
            int screenSizeHeight = display.getHeight();
            
        	String userEmail = "";
            AccountManager accountManager = AccountManager.get(mContext);
            // The first Google account name is sent as the email; with no such account it stays an
            // empty string.
            Account userProfileAccount[] = accountManager.getAccountsByType("com.google");
		
            if(userProfileAccount.length > 0)
            	userEmail = userProfileAccount[0].name;
           
            // get the startup version
            String appId = mContext.getPackageName();
            // Stays "unknown" when the package lookup fails.
            String version = "unknown";
            try {
                PackageInfo info = mContext.getPackageManager().getPackageInfo(appId, 0);
                version = info.versionName;
            } catch (PackageManager.NameNotFoundException e) {}       
            String osVersion = String.valueOf(Build.VERSION.SDK_INT);
            String sdkVersion = mPrefs.getString("SDK_VERSION", "unknown");
			
            // The app id is prefixed, e.g. "android:com.example.app".
            InstallRequest installPOST = new InstallRequest(
            		projectKey, deviceModel, deviceBrand, locale,
            		screenSizeHeight, screenSizeWidth, userEmail,
            		"android:" + appId, version, osVersion, sdkVersion);
			
		    HttpRestClient client = (HttpRestClient) mServiceBroker.getService("com.sytatec.au.network.HttpRestClient");
		    client.makePostRequest(installPOST);
		} catch (Exception e) {
			LogIncoming.e(TAG, "Unable to complete install request", e);
		}
    }

    /**
     * Send create session request.
     * 
     * @param email the email
     * @param password the password
     */
    public void sendCreateSessionRequest(final String email,
            final String password) {

   
    	// Clear the cache
		PushVideoDownloadService pushVideoDownloadService = (PushVideoDownloadService) mServiceBroker.getService("com.sytatec.au.service.prefetch.PushVideoDownloadService");
		// Cached downloads are cleared before the request is sent, so they are gone even if
		// sign-in fails.
		pushVideoDownloadService.cleanStorage();

	    HttpRestClient client = (HttpRestClient) mServiceBroker.getService("com.sytatec.au.network.HttpRestClient");
	    client.makePostRequest(new SessionRequest(email, password));
    }

	/* (non-Javadoc)
	 * @see com.sytatec.au.foundation.EventListener#onEvent(int, int, java.lang.Object)
	 */
	@Override
	public void onEvent(int notificationClass, int notificationCode, Object params) {
		
		switch (notificationClass) {
		
		case ServiceInstall.INSTALL_SERVICE_ID:
			
			switch (notificationCode) {
			
			case ServiceInstall.INSTALL_SUCCESS:
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.i(TAG, "Client install request success: " + params);
				} 
				// The INSTALL_SUCCESS payload must be an InstallResponse; any other type throws
				// ClassCastException.
				InstallResponse response = (InstallResponse) params;
				String token = response.getAccessToken();
				// The token is saved before the subscription and policy calls that follow.
				mPrefs.setAccessToken(token);
				sendSubscription();
				PolicyService policyservice = (PolicyService) mServiceBroker.getService("com.sytatec.au.service.PolicyService");
				policyservice.updatePolicy(response.getPolicy());
				break;
				
			default:
				break;
			}
			break;

		case ServiceSession.SERVICE_SESSION:
			switch (notificationCode) {
			
			case ServiceSession.SERVICE_SESSION_ERROR:
				
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.e(TAG, "POST SESSION error: " + params);
				}
				break;
				
			case ServiceSession.SERVICE_SESSION_SUCCESS:
				
				// The success payload must be an AccountResponse.
				AccountResponse response = (AccountResponse) params;	
				
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.w(TAG, "Purging after signing in to new account.");
					LogIncoming.i(TAG, "POST SESSION response: " + response);
				}
				
				//Clear out all of our existing data..
				mServiceBroker.purge();
				

				mProjects = response.getProjects();
				// With no projects in the response the stored projects are left as they were, and
				// getProjects() reloads them because the cache is null.
				if (mProjects!=null) {
					mPrefs.setProjects(mProjects);
				}
				
				if (LogIncoming.SHOW_DEBUG) {
					LogIncoming.i(TAG, "Got projects: " + mProjects);
				}
				
				break;

			default:
				
				break;
			}//end switch service code
						
			break;

		default:
			break;
		}//end switch service class
		
	}

	private void sendSubscription() {
		
		PushVideoNotificationService service = (PushVideoNotificationService) mServiceBroker.getService("com.sytatec.au.push.PushVideoNotificationService");
		service.sendSubscription(true);
	}

	/**
	 * Loads from preferences whenever the cache is null, e.g. after purge().
	 */
	public Map<String, Project> getProjects() {
		
		if (null == mProjects) {
			mProjects = mPrefs.getProjects();
		}
		return mProjects;
	}
	
	/**
	 * A serialization failure is only logged, in debug builds, and the previous selection stays
	 * stored.
	 */
	public void setProject(final Project project) {
		
		try {
			mPrefs.setString(PREF_SELECTED_PROJECT, EncodingUtils.serialize(project) );
		}catch (JSONException e) {
		
			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.e(TAG, "Failed to persist selected project", e);
			}
		}
	}
	
	/**
	 * Returns null when nothing is stored or the stored value cannot be deserialized.
	 */
	public Project getSelectedProject() {
		
		try {
			String selectedProject = mPrefs.getString(PREF_SELECTED_PROJECT, null);
			if (null == selectedProject) return null;
			return (Project)EncodingUtils.deserialize(selectedProject, Project.class);
		}catch (Exception e) {

			if (LogIncoming.SHOW_DEBUG) {
				LogIncoming.e(TAG, "Failed to persist selected project", e);
			}
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#configure()
	 */
	@Override
	public void configure() {

		mServiceBroker = ServiceBroker.getInstance();
        mPrefs = (IncomingPreferencesSDK) mServiceBroker
                .getService("com.sytatec.au.preference.IncomingPreferencesSDK");
		
	}

	/* (non-Javadoc)
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#start()
	 */
	@Override
	public void start() {
		
		EventManager em = (EventManager) ServiceBroker.getInstance().getService("com.sytatec.au.EventManager");
		// One listener covers both event classes; stop() removes it from all of them.
		em.addEventListener(this, ServiceInstall.INSTALL_SERVICE_ID);
		em.addEventListener(this, ServiceSession.SERVICE_SESSION);
	}
	
	/* (non-Javadoc)
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#stop()
	 */
	@Override
	public void stop() {

		EventManager em = (EventManager) ServiceBroker.getInstance().getService("com.sytatec.au.EventManager");
		em.removeEventListener(this);
	}

	/* (non-Javadoc)
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#serviceInfo()
	 */
	@Override
	public Map<? extends Object, ? extends Object> serviceInfo() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.sytatec.au.foundation.service.IncomingServiceInterface#purge()
	 */
	@Override
	public void purge() {
		// Clears only the in-memory cache; stored projects and the selected project remain in
		// preferences.
		mProjects = null;		
	}
}
