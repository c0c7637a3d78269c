/*
 * Routes each broadcast reaching this receiver by its action. A Play Store install-referrer intent
 * is URL-decoded and stored as the project key in the SDK preferences. A download-manager
 * completion is retargeted at DownloadCompleteIntentService and started as a wakeful service.
 * Every other action, such as the notification taps, is redirected to PushVideoService with the
 * same intent, changed only in its target component.
 */
package com.sytatec.au.sdk.notification;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.DownloadCompleteIntentService;
import com.sytatec.au.sdk.push.PushVideoService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Will get intents broadcast by the notification manager (user taps on the
 * notification in various ways), by the download manager, or externally
 * (install referral from google play).
 * 
 */
public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
    private static final String TAG = NotificationBroadcastReceiver.class.getName();

    public static final String ACTION_NOTIFICATION_CLEARED = "com.sytatec.notif.3";

    /**
     * Dispatches the received broadcast to the matching handler
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "Broadcast action: " + action);
        }

        // The referrer and download-complete branches are tested first, and anything else falls
        // through to the push service, so any new action meant for another handler needs its own
        // branch above the else.
        if (ACTION_INSTALL_REFERRER.equals(action)) {
            onReceiveInstallReferral(context, intent);
        }
        else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            onReceiveDownloadComplete(context, intent);
        }
        else {
            // The received intent is reused, so PushVideoService gets the same action string and
            // extras that arrived here.
            ComponentName comp = new ComponentName(context, PushVideoService.class);
            intent.setComponent(comp);
            context.startService(intent);

            // release lock acquired by StartWakefulService
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }

    }

    private void onReceiveDownloadComplete(Context context, Intent intent) {

        if (LogIncoming.SHOW_DEBUG) {
            LogIncoming.i(TAG, "Download complete broadcast");
        }

        // background service to handle the download complete event.
        // protect this wake-up with a wake lock so the device stays awake while
        // the work is processed
        ComponentName comp = new ComponentName(context.getPackageName(),
                DownloadCompleteIntentService.class.getName());
        // Retargeting the received intent keeps EXTRA_DOWNLOAD_ID, which the service reads to find
        // the download.
        intent.setComponent(comp);
        // startWakefulService holds a wake lock until DownloadCompleteIntentService calls
        // completeWakefulIntent on this same intent after processing.
        startWakefulService(context, intent);
    }

    /**
     * Receive the project key from the store referral URL
     * and set it in the preferences
     * 
     * @param context
     * @param intent
     */
    private void onReceiveInstallReferral(Context context, Intent intent) {
        String projectKey = null;

        // get referral url
        String referrer = intent.getStringExtra("referrer");

        if (referrer != null) {
            try {
                // The referrer arrives percent-encoded, for example "abc%2D1" decodes to "abc-1".
                // A malformed escape such as "%G1" throws IllegalArgumentException, which is
                // caught below, and no key is stored.
                projectKey = URLDecoder.decode(referrer, "UTF-8");

                if (LogIncoming.SHOW_DEBUG) {
                    LogIncoming.i(TAG, "Received project key from install: " + projectKey);
                }

                // An empty decoded referrer leaves any previously stored project key unchanged.
                if (projectKey != null && !projectKey.isEmpty()) {
                    // init is called before getInstance, and getInstance is relied on here to
                    // return the preferences object.
                    IncomingPreferencesSDK.init(context, null);
                    IncomingPreferencesSDK.getInstance().setProjectKey(projectKey);
                }
            }
            catch (UnsupportedEncodingException | IllegalArgumentException e) {
                LogIncoming.e(TAG, "Unable to decode project key from install referrer", e);
            }

        }
        else {
            LogIncoming.e(TAG, "Received install broadcast but referrer was missing: " + intent);
        }

    }

}
