package com.sytatec.au.foundation;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.activityrecognition.ActivityRecognitionIntentService;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.notification.NotificationBroadcastReceiver;
import com.sytatec.au.sdk.notification.PVNotification;
import com.sytatec.au.sdk.prefetch.DownloadCompleteIntentService;
import com.sytatec.au.sdk.push.GcmBroadcastReceiver;
import com.sytatec.au.sdk.push.GcmIntentService;
import com.sytatec.au.sdk.push.PushVideoService;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * PushVideo SDK initializes it's services here. This is the main point where this SDK gets initialized.
 * The required permissions, broadcast receivers and services are validated here.
 */
public class PushVideoAppRunner {
    
    /**
     * Every entry currently has optional set to false, so any missing permission throws from the
     * constructor. A reason may be null (ACCESS_WIFI_STATE) or empty (WAKE_LOCK).
     */
    private enum ExpectedPermission {
        INTERNET("android.permission.INTERNET", "Required to access the network", false), 
        RECEIVE_BOOT_COMPLETED("android.permission.RECEIVE_BOOT_COMPLETED", "Required to intialize the PVN SDK after boot.", false),
        ACCESS_WIFI_STATE("android.permission.ACCESS_WIFI_STATE", null, false),
        GET_ACCOUNTS("android.permission.GET_ACCOUNTS", "Required to support GCM on devices lower than 4.0.4.", false),
        RECEIVE("com.google.android.c2dm.permission.RECEIVE", "Required to support GCM.", false), 
        ACCESS_NETWORK_STATE("android.permission.ACCESS_NETWORK_STATE", "Required to determine if Wifi is available.", false), 
        DOWNLOAD_WITHOUT_NOTIFICATION("android.permission.DOWNLOAD_WITHOUT_NOTIFICATION", "Required to hide the download progress indicator for background fetching.", false),
        WRITE_EXTERNAL_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE", "Required to save the fetched videos.", false),
        ACCESS_COARSE_LOCATION("android.permission.ACCESS_COARSE_LOCATION", "Required to learn the best notification timing.", false),
        ACTIVITY_RECOGNITION("com.google.android.gms.permission.ACTIVITY_RECOGNITION", "Required to learn the best notification timing.", false),
        WAKE_LOCK("android.permission.WAKE_LOCK", "", false);
        
        private String mPermissionName;
        private boolean mIsOptional;
        private String mReason;
        
        /**
         * @return the permissionName
         */
        public String getPermissionName() {
            return mPermissionName;
        }

        /**
         * @return the isOptional
         */
        public boolean isOptional() {
            return mIsOptional;
        }

        /**
         * @return the reason
         */
        public String getReason() {
            return mReason;
        }

        /**
         * Arguments come in the order name, reason, optional, which differs from the field
         * declaration order.
         */
        private ExpectedPermission(final String permissionName, final String reasonRequired, final boolean optional) {
            mPermissionName = permissionName;
            mIsOptional = optional;
            mReason = reasonRequired;
        }
    }
    
    /**
     * Below this level, configure returns without doing anything, but the constructor's manifest
     * checks still run.
     */
    public static final int MIN_API_LEVEL = 14;
    
    private static final String TAG = PushVideoAppRunner.class.getSimpleName();

    /**
     * This key, like NOTIFICATION_TARGET_CLASS_NAME, names a class stored through
     * IncomingPreferencesSDK.setClass.
     */
    public static final String VIDEO_PLAYER_CLASS_NAME = "VIDEO_PLAYER";

    public static final String PREF_KEY_SDK_VERSION = "SDK_VERSION";

    public static final String NOTIFICATION_TARGET_CLASS_NAME = "NOTIFICATION_TARGET";
    
    /**
     * The leading slash resolves the resource from the classpath root, not relative to this
     * class's package.
     */
    private static final String PROPERTIES_FILE = "/com/sytatec/au/pvn_sdk.properties";
    
    private Context mContext;
    
    private ServiceBroker mServiceBroker;

    private IncomingPreferencesSDK mPrefs;
    
    //This is the end point that the app should communicate with. 
    private String mEndPoint;
    private String mProjectKey;
    protected String mSdkVersion;

    /**
     * Constructor
     * @param context
     * @param endPoint
     * @param projectKey
     */
    public PushVideoAppRunner(Context context, String endPoint, String projectKey) {
            
            // Load the SDK version
        InputStream is = getClass().getResourceAsStream(PROPERTIES_FILE);
        // The version is read before the arguments are checked. On IOException, mSdkVersion stays
        // null and configure skips storing it.
        Properties properties = new Properties();
        try {
            properties.load(is);
            mSdkVersion = properties.getProperty("pvn_sdk_version");
            if(LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "SDK version: " + mSdkVersion);
        } catch (IOException e) {
            LogIncoming.e(TAG, "Failed to read SDK version", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }
            
        // All three arguments are checked before any field is assigned.
        if (projectKey == null)
        {
            throw new IllegalArgumentException("The project key must not be null");

        }
        if (endPoint == null)
        {
            throw new IllegalArgumentException("The API endpoint must not be null");
        }

        if (context == null)
        {
            throw new IllegalArgumentException("The context must not be null");
        }

        mContext = context;
        mProjectKey = projectKey;
        mEndPoint = endPoint;
        
        // The checks run as permissions, then receivers, then services. The first failure throws
        // IllegalArgumentException out of the constructor.
        validatePermissions();
        
        validateBroadcastReceivers();
        
        validateServices();
    }

    private void validateServices() {
        // Validate the activity recognition service
        validateService(ActivityRecognitionIntentService.class);
        // Validate the GCM message handling service
        validateService(GcmIntentService.class);
        // Validate the download service
        validateService(DownloadCompleteIntentService.class);
        // Validate push video's service
        validateService(PushVideoService.class);
    }
    
    private void validateService(Class<? extends Service> serviceType) {
        if (!checkIfServiceIsRegisteredInManifest(serviceType)) {
            throw new IllegalArgumentException("Service must be declared in the Android manifest: " + serviceType.getName());
        }
    }

    private void validateBroadcastReceivers() {
        if (!checkIfBroadcastReceiverIsRegisteredInManifest(GcmBroadcastReceiver.class)) {
            throw new IllegalArgumentException("Broadcast receiver must be declared in the Android manifest: " + GcmBroadcastReceiver.class.getName());
        }
        if (!checkIfBroadcastReceiverIsRegisteredInManifest(NotificationBroadcastReceiver.class)) {
            throw new IllegalArgumentException("Broadcast receiver must be declared in the Android manifest: " + NotificationBroadcastReceiver.class.getName());
        }
    }

    /**
     * A service that is declared but disabled in the manifest counts as not registered, the same
     * as one missing entirely.
     */
    private boolean checkIfServiceIsRegisteredInManifest(Class<? extends Service> serviceType) {
        PackageManager pm = mContext.getPackageManager();
        try {
            ServiceInfo info = pm.getServiceInfo(new ComponentName(mContext, serviceType), PackageManager.GET_SERVICES);
            return info.enabled; 
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
    /**
     * Same rule as for services: a receiver that is declared but disabled fails validation.
     */
    private boolean checkIfBroadcastReceiverIsRegisteredInManifest(Class<? extends BroadcastReceiver> receiverType) {
        PackageManager pm = mContext.getPackageManager();
        try {
            ActivityInfo info = pm.getReceiverInfo(new ComponentName(mContext, receiverType), PackageManager.GET_RECEIVERS);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Permissions are checked in enum declaration order. The first missing required one throws,
     * with its reason appended when the reason is not null. A permission counts when the manifest
     * declares it, since a runtime permission may still await the user's grant.
     */
    private void validatePermissions() {
        List<String> declared = new ArrayList<String>();
        try {
            String[] requested = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            if (requested != null) {
                declared = Arrays.asList(requested);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // the app's own package is always found; none counts as declared otherwise
        }
        for(ExpectedPermission permission : ExpectedPermission.values()) {
            boolean hasPermission = declared.contains(permission.getPermissionName());
            if(permission.isOptional()) {
                if (LogIncoming.SHOW_DEBUG) {
                    StringBuilder msg = new StringBuilder("Optional Android manifest permission ")
                            .append(permission.getPermissionName()).append(" was missing. ");
                    String reason = permission.getReason();
                    if (reason != null) {
                        msg.append(reason);
                    }
                    LogIncoming.w(TAG, msg.toString());
                }
            } else if(!hasPermission) {
                StringBuilder msg = new StringBuilder("Required Android manifest permission ")
                        .append(permission.getPermissionName()).append(" was missing. ");
                String reason = permission.getReason();
                if (reason != null) {
                    msg.append(reason);
                }
                throw new IllegalArgumentException(msg.toString());
            }
        }
    }

    /**
     * Constructor without endpoint, project key or validation.
     * 
     * @param applicationContext
     */
    public PushVideoAppRunner(Context applicationContext) {
        // mEndPoint, mProjectKey and mSdkVersion stay null, so configure leaves those stored
        // preferences untouched. No manifest checks run.
        mContext = applicationContext;
    }
    
    /**
     * Configures the SDK with the default notification target and video player.
     */
    public void configure() {
        // The defaults are loaded by name. If either class is absent, the error is logged and
        // nothing is configured. The casts are unchecked, so a class of the wrong type is not
        // caught here.
        String default_video_player = "com.sytatec.au.uiframework.VideoViewPlayer";
        String default_notification = "com.sytatec.au.sdk.notification.NotificationFull";
        try {
            Class<? extends PVNotification> notificationTarget = (Class<? extends PVNotification>) Class.forName(default_notification);
            Class<? extends Activity> videoPlayer = (Class<? extends Activity>) Class.forName(default_video_player);
            configure(notificationTarget, videoPlayer);
        } catch (ClassNotFoundException e) {
            LogIncoming.e(TAG, "Default video player/notification target class name is incorrect",
                    e);
        }
    }

    /**
     * Use this when the user explicitly provides a notification target class or a video player class.
     * 
     * @param notificationTarget class name
     * @param videoPlayer class name
     */
    public void configure(Class<? extends PVNotification> notificationTarget, Class<? extends Activity> videoPlayer) {
        // Returning here also skips preference, hardware, network and service initialization.
        if(Build.VERSION.SDK_INT < MIN_API_LEVEL) {
        	// get out if we are below API Level 14.
        	if(LogIncoming.SHOW_DEBUG) LogIncoming.i(TAG, "PVN disabled for API level " + Build.VERSION.SDK_INT);
        	return;
        }

        // Preferences are initialized before the endpoint and project key are set
        IncomingPreferencesSDK.init(mContext, null);

        // Null values leave the stored settings as they are. reconfigure relies on this to keep
        // the notification target and video player already stored.
        if (mEndPoint != null) {
            IncomingPreferencesSDK.getInstance().setDomain(mEndPoint);
        }
        
        if (mProjectKey != null) {
            IncomingPreferencesSDK.getInstance().setProjectKey(mProjectKey);
        }

        if(notificationTarget != null)
            IncomingPreferencesSDK.getInstance().setClass(PushVideoAppRunner.NOTIFICATION_TARGET_CLASS_NAME, notificationTarget);
        
        // Save video player class name
        if(videoPlayer!=null) 
            IncomingPreferencesSDK.getInstance().setClass(PushVideoAppRunner.VIDEO_PLAYER_CLASS_NAME, videoPlayer);

        // Only set when the properties file was read, so a failed read keeps any previously stored
        // version.
        if (mSdkVersion != null) {
            IncomingPreferencesSDK.getInstance().setString(
                    PushVideoAppRunner.PREF_KEY_SDK_VERSION, mSdkVersion);
        }
        
        // This is done so the hardware code can be accessed without context
        Hardware.init(mContext);

        // Runs after Hardware.init and before the services start, so the services can use both
        // without a context.
        HttpRestClient.init(mContext);

        // And we now start the services...
           mServiceBroker = ServiceBroker.getInstance();
           // An existing broker is reused, and init runs only when no broker was running yet.
           if(mServiceBroker==null) {
           // Initializing the services for the first time, as there were no previous services running.
           mServiceBroker = new ServiceBroker();
           mServiceBroker.init(mContext);
           }
           // Runs on every configure call, so the install and subscription checks happen on each
           // start.
           updateProject();
    }

    /**
     * Sends at most one request per call. The subscription is only checked when no install request
     * was sent this time.
     */
    public void updateProject() {
        
        // Requires mServiceBroker, which configure sets, so this must not run before configure.
        mPrefs = (IncomingPreferencesSDK) 
                mServiceBroker.getService("com.sytatec.au.preference.IncomingPreferencesSDK");

        // Start the flow by checking if the other identifiers exist
        boolean consumed = false;
        if(!consumed) {
            consumed = updateInstall();
            if(!consumed) {
                updateSubscription();
            }
        }
    }

    /**
     * Sends a subscription request if no subscription is present; otherwise only checks the
     * registration, which registers and sends a new id after an app update.
     */
    private void updateSubscription() {
        // A negative id means no subscription has been stored yet.
        long subscriptionId = mPrefs.getSubscriptionId();
        PushVideoNotificationService pushService = 
                (PushVideoNotificationService) mServiceBroker.getService("com.sytatec.au.push.PushVideoNotificationService");
        pushService.sendSubscription(subscriptionId < 0);
    }

    /**
     * This needs to run once per install.
     * 
     * @return yes if a install has been sent
     */
    private boolean updateInstall() {
        // A null or empty token means this install is not registered. Returning true holds back
        // the subscription request until a later call.
        String accessToken = mPrefs.getAccessToken();
        // if the accessToken is missing we need to authenticate (usually a first time start)
        if (accessToken == null || accessToken.isEmpty()) {
            if(LogIncoming.SHOW_DEBUG) {
                LogIncoming.i(TAG, "Registering Incoming Push SDK");
            }
            SessionService sessionMgr = 
                    (SessionService) mServiceBroker.getService("com.sytatec.au.network.SessionSDK");
            sessionMgr.sendInstallRequest(mPrefs.getProjectKey());
            return true;
        }
        return false;
    }

    /**
     * Reapplies the endpoint, project key and SDK version and keeps the stored classes, because
     * nulls leave them unchanged. It then reruns the install and subscription checks.
     */
    public void reconfigure() {
        configure(null, null);
    }
}
