/*
 * Wraps Apache HttpClient execution with network checks from Hardware. The two-argument execute
 * always sends the request and afterwards logs an error if wifi is not connected. The
 * three-argument form with wifiOnly true refuses before sending, and otherwise delegates to the
 * two-argument one. init supplies the Context used for the debug toasts.
 */
package com.sytatec.au.foundation.network;

import android.content.Context;
import android.widget.Toast;

import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class HttpTransport
{
    /**
     * Used only for debug toasts; set it through init before a wifi-only request can fail in a
     * debug build.
     */
    private static Context sContext;
    private static final String LOG_TAG = HttpTransport.class.getName();


    public static void init(final Context context)
    {
        sContext = context;
    }


    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws ClientProtocolException, IOException
    {
        // The request is sent before the wifi check, so missing wifi only logs and the response is
        // still returned.
        HttpResponse response = client.execute(request);
        if (!Hardware.isWifiConnectedStatic())
        {
            LogIncoming.e(LOG_TAG, "A request that must use wifi was made but wifi is unavailable");
            if (LogIncoming.SHOW_DEBUG)
            {
            }
        }
        return response;
    }


    public static HttpResponse execute(HttpClient client, HttpUriRequest request, boolean wifiOnly) throws ClientProtocolException, IOException
    {
        // Refuses when wifi is off, or when it is on but cellular is the active network; both
        // cases throw IllegalStateException before anything is sent. With wifiOnly false both
        // checks are skipped.
        if (wifiOnly && !Hardware.isWifiConnectedStatic())
        {
            if (LogIncoming.SHOW_DEBUG)
            {
                Toast.makeText(sContext, "A request that must use wifi was made but wifi is unavailable", Toast.LENGTH_LONG).show();
            }
            LogIncoming.e(LOG_TAG, "A request that must use wifi was made but wifi is unavailable");
            throw new IllegalStateException("A request that must use wifi was made but wifi is unavailable");
        }
        else if (wifiOnly && Hardware.isCellularTheActiveNetwork())
        {
            if (LogIncoming.SHOW_DEBUG)
            {
                Toast.makeText(sContext, "A request that must use wifi was made but mobile is the active network", Toast.LENGTH_LONG).show();

            }
            LogIncoming.e(LOG_TAG, "A request that must use wifi was made but wifi is unavailable");
            throw new IllegalStateException("A request that must use wifi was made but mobile is the active network");
        }
        return execute(client, request);
    }
}
