/*
 * A base activity for a video player. It reads the video descriptor from the "video" extra of the
 * launching intent and reports the first viewing to the push notification service. When a subclass
 * calls completeVideoViewing, it launches the close target set in the policy. The id of the last
 * video is kept in the saved state, so onCreate can tell a re-creation showing the same video from
 * a new launch, and the viewed report goes out only on the launch. If no ServiceBroker exists yet,
 * one is configured through PushVideoAppRunner before any service lookup.
 */
package com.sytatec.au.uiframework;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.sytatec.au.foundation.PushVideoAppRunner;
import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService;
import com.sytatec.pvnsdk.IncomingApiServiceLocator;
import com.sytatec.pvnsdk.VideoPlaybackEventService;

public class BaseVideoPlayerActivity extends Activity  
{
	private static final String TAG = BaseVideoPlayerActivity.class.getSimpleName();
    protected UnifiedVideoDescriptor mVideo;
    protected VideoPlaybackEventService mVideoListener;
    private ServiceBroker mServiceBroker;
    /**
     * Stays true on a new launch. It is cleared only when the saved state names the same video,
     * and subclasses can read it.
     */
    protected boolean isLaunching = true;
    private static final String STATE_PREV_VIDEO_ID = "last_video_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // This must run first, because markVideoAsViewed and launchFinishTarget both look up
        // services through the broker.
        initServiceBroker();
        
        String lastVideoId = null;
        if(savedInstanceState != null) 
        {
        	lastVideoId = savedInstanceState.getString(STATE_PREV_VIDEO_ID);
        }

        // The intent must carry extras with a "video" entry holding an EncodableParcelable. Below,
        // only a null descriptor inside that parcelable is handled.
        Bundle extras = getIntent().getExtras();
        @SuppressWarnings("unchecked")
		EncodableParcelable<UnifiedVideoDescriptor> parcelable = (EncodableParcelable<UnifiedVideoDescriptor>) extras.get("video");
        mVideo = parcelable.getData();        

        // finish() does not end onCreate, so the else branch is what skips the rest.
        // mVideoListener stays null in that case.
        if(mVideo == null) 
        {
        	if (LogIncoming.SHOW_DEBUG)
        	{
	        	LogIncoming.w(TAG, "Video player started but no video was present in the extras");
        	}
        	finish();
        }
        else 
        {
        	// On a new launch lastVideoId is null, so equals is false and the video is marked as
        	// viewed. If the saved state holds "abc" and the intent's video id is also "abc",
        	// isLaunching becomes false and no second report is sent.
        	if(mVideo.getVideo_id().equals(lastVideoId)) 
        	{
        		isLaunching = false;
        	}
        	mVideoListener = IncomingApiServiceLocator.getInstance().getVideoPlaybackEventService();
        	if(isLaunching) 
        	{
        		markVideoAsViewed();
        	} 
        }
    }

	private void initServiceBroker() 
    {
    	// When no broker exists, a PushVideoAppRunner on the application context is reconfigured,
    	// and then the instance is read again.
    	if(ServiceBroker.getInstance() == null) 
    	{
    		PushVideoAppRunner appRunner = new PushVideoAppRunner(this.getApplicationContext());
    		appRunner.reconfigure();
    	}

    	mServiceBroker = ServiceBroker.getInstance();
    }

	private void launchFinishTarget() 
	{
		// The service is looked up by its string name, so that name must map to a PolicyService or
		// the cast fails.
		PolicyService policyService = (PolicyService) mServiceBroker.getService("com.sytatec.au.service.PolicyService");
		Policy policy = policyService.getPolicy();
		String closeTargetPackage = policy.getCloseTargetPackage();
		String closeTarget = policy.getCloseTarget();
		
		// The package and the class name must both be non-null and non-empty; otherwise the else
		// branch opens this app's own launch activity.
		if((closeTarget != null && closeTargetPackage != null) && 
				(!closeTarget.isEmpty() && !closeTargetPackage.isEmpty())) 
		{
			try 
			{
				if (LogIncoming.SHOW_DEBUG)
				{
					LogIncoming.i(TAG, "Launching close target " + closeTarget + " for package " + closeTargetPackage);
				}
	    		
	            Intent targetApp = new Intent(Intent.ACTION_MAIN);
	            // NEW_TASK together with CLEAR_TASK starts the target as the root of a task that
	            // is cleared first.
	            targetApp.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	            targetApp.setComponent(new ComponentName(closeTargetPackage, closeTarget));
	            startActivity(targetApp);
			}
			catch(Exception e) 
			{
				// Only the failure path finishes here. After a successful launch, the caller
				// decides whether to finish.
				finish();
				LogIncoming.e(TAG, "Unable to start close target activity: " + closeTarget);
			}
			
		}		
		else 
		{
			LogIncoming.w(TAG, "No close defined - exiting player");
			
	        Intent intent = null;
	        PackageManager packageManager = this.getPackageManager();
	        // getLaunchIntentForPackage returns null when the package has no launcher activity,
	        // and then the player just finishes.
	        intent = packageManager.getLaunchIntentForPackage(this.getPackageName());
	        
	        if(intent != null) 
	        {
	        	startActivity(intent);
	        }
	        
			finish();
		}		
	}

	private void markVideoAsViewed() 
    {
        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        // obtain service and mark the video as viewed
        PushVideoNotificationService pushService = (PushVideoNotificationService) serviceBroker.getService("com.sytatec.au.push.PushVideoNotificationService");
        pushService.videoViewed(mVideo);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	// onCreate compares this id on re-creation to avoid a second viewed report.
    	outState.putString(STATE_PREV_VIDEO_ID, mVideo.getVideo_id());
    	super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
    	super.onConfigurationChanged(newConfig);
    	// Every configuration change requests landscape orientation again.
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    
	/**
	 * A final wrapper, so every completion path goes through launchFinishTarget. CustomVideoView
	 * calls it when playback completes.
	 */
	protected final void completeVideoViewing() 
	{
		launchFinishTarget();
	}

}
