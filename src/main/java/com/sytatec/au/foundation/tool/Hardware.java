/*
 * Wraps Android system services for device checks: network connectivity and type, external
 * storage, telephony operator, screen size and battery state, plus WiFi switching and view
 * cleanup. Most checks are static and read the Context that init stores in sContext, so init,
 * which ServiceBroker calls when it registers the hardware service, must run before them. Methods
 * that take a Context argument do not need init. The IncomingServiceInterface methods do nothing,
 * so the broker's configure, start, stop and purge passes leave this object unchanged. Battery
 * methods read the sticky ACTION_BATTERY_CHANGED Intent on each call.
 */
package com.sytatec.au.foundation.tool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.sytatec.au.foundation.service.IncomingServiceInterface;

import java.util.Map;

/**
* Hardware stub and tools
* 
* 
*/
public class Hardware implements IncomingServiceInterface{
    
    /**
     * Replaced by every init call.
     */
    private static Hardware sInstance = null;
    
    public static final String TAG = Hardware.class.getName();
    
    /**
     * Shared by every check that takes no Context argument; null until init.
     */
    public static Context sContext;
    
    /**
     * Overwritten by each battery call, so it holds only the latest sticky Intent.
     */
    private Intent mBatteryStatusIntent;
    
    private Hardware(){
        
    }
    
    /**
     * Each call creates a new instance and replaces both static fields, so the last Context passed
     * wins.
     */
    public static Hardware init(Context context){
        sContext = context;
        sInstance = new Hardware();
        return sInstance;
    }
    
    @Override
    public void configure() {
        
    }

    @Override
    public void start() {
        
    }

    @Override
    public void stop() {
        
    }

    @Override
    public Map<? extends Object, ? extends Object> serviceInfo() {
        // No debug information is offered; callers get null.
        return null;
    }
    
    @Override
    public void purge() {
        
    }




    /**
     * True when the active network is connected or still connecting, so a network being set up
     * already counts; false when there is no active network.
     */
    public static boolean isConnectedToInternet(){
        ConnectivityManager cm = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo inf = cm.getActiveNetworkInfo();
        if (inf!=null && inf.isConnectedOrConnecting())
            return true;
        else 
            return false;
    }
    
    /**
     * True only for the MEDIA_MOUNTED state; a read-only mount or any other state gives false.
     */
    public static boolean SDCardisMounted(){
    	String stat = Environment.getExternalStorageState();
        if (stat.equals(android.os.Environment.MEDIA_MOUNTED))
        	return true;
        else
        	return false;
    }
    
    /**
     * Looks only at the active network: WiFi that is connected but not active gives false, and so
     * does WiFi that is still connecting, since isConnected is used here.
     */
    public static boolean isWifiConnectedStatic() {
        ConnectivityManager connectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return activeNetInfo.isConnected();
            } 
        }

        return false;
    }   
    
    /**
     * Unlike the active-network checks, scans every network the system reports and returns true if
     * any one is CONNECTED.
     */
    public boolean isNetworkAvailable(){
	ConnectivityManager connectivity = (ConnectivityManager)sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < info.length; i++) {
                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean isWifiConnected() {
        return isWifiConnectedStatic();
    }  
    
    /**
     * True when the active network is one of the listed mobile types; false with no active
     * network, or for WiFi and other types.
     */
    public static boolean isCellularTheActiveNetwork() {
        ConnectivityManager connectivityManager = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null){
            int type = networkInfo.getType();
            if(type == ConnectivityManager.TYPE_MOBILE ||
                    type == ConnectivityManager.TYPE_MOBILE_DUN ||
                    type == ConnectivityManager.TYPE_MOBILE_HIPRI || 
                    type == ConnectivityManager.TYPE_MOBILE_MMS || 
                    type == ConnectivityManager.TYPE_MOBILE_SUPL){
                return true;
            }
        }
        return false;
    }
    
    /**
     * Counts both LARGE and XLARGE screen layouts as tablets, after isolating the size bits with
     * SCREENLAYOUT_SIZE_MASK.
     */
    public static boolean isTablet(Context context) {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);     
        }
    
    public static String getOperator(Context context) {
    	
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
    	String operator = null;
		// On CDMA phones the literal "CDMA" is returned instead of the value from
		// getNetworkOperator.
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
	    	operator = telephonyManager.getNetworkOperator();
		} else {
	    	operator = "CDMA";
		}
	
		
		return operator;
    }
    
	public static String getSimOperator(Context context) {
		String operator = null;	    	
        
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		// Same CDMA rule as getOperator, reading the SIM operator otherwise.
		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
	    	operator = telephonyManager.getSimOperator();
	    } else {
	    	operator = "CDMA";	    		
	    }
		return operator;
    }
	
	

    
    
    /**
     * Gives the diagonal in inches from the pixel count divided by dots per inch on each axis:
     * 1440 by 2560 pixels at 480 dpi gives 3 and about 5.33 inches, and sqrt(9 + 28.44) is about
     * 6.12.
     */
    public static double getScreenSizeInch(String TAG, Activity act) {
        DisplayMetrics dm = new DisplayMetrics();
        act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        double x = Math.pow(dm.widthPixels/dm.xdpi,2);
        double y = Math.pow(dm.heightPixels/dm.ydpi,2);
        double screenInches = Math.sqrt(x+y);
        return screenInches;
    }
    
    
    
	public int getBatteryLevel(){
		// With a null receiver, registerReceiver returns the last sticky battery Intent without
		// registering anything, so each call reads the current state.
		mBatteryStatusIntent = sContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		int level = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Scales level against scale to a percentage and truncates it: level 45 of scale 60 gives
		// 4500 / 60 = 75.
		int percentageLevel = (int) ((double)(100*level)/scale);		
		return percentageLevel;
	}

	public boolean isChargerConnected(){
		mBatteryStatusIntent = sContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int chargePlug = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// Only AC and USB plugs count; any other EXTRA_PLUGGED value, or -1 when the extra is
		// missing, gives false.
		return (chargePlug == BatteryManager.BATTERY_PLUGGED_AC
				|| chargePlug == BatteryManager.BATTERY_PLUGGED_USB);
	}

	public int getBatteryStatus(){
		mBatteryStatusIntent = sContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// Returns the raw BatteryManager status constant, or -1 when the extra is absent.
		int status = mBatteryStatusIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return status;
	}
	    
  
    
	 
    /**
     * Reads a fresh sticky Intent on every call, as the instance methods do. The percentage is
     * truncated to a whole number: level 57, scale 200 gives 28.
     */
    public static float getCurrBattLevel(Context context){
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		   
		Intent batteryStatus = context.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		int batteryPct = (int) (100 * ((float)level / scale));		
		return batteryPct;

    }
    
   
    
    /** Toggle WiFi: disable it if enabled, enable it otherwise**/
    public static void enableWifi(Context ctx, boolean isChecked){
    	WifiManager wifimanager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

    	// Nothing happens when the WiFi service is unavailable.
    	if(wifimanager != null){
	    	if(wifimanager.isWifiEnabled()){
	    		wifimanager.setWifiEnabled(false);  
	    	}else{
	    		wifimanager.setWifiEnabled(true);  
	    	}
    	}
    }
    
    /**
	*Clear the background drawable callbacks of a view and its children
	*/
	public static void unbindDrawables(View view)  {
	    // Detaching the callback stops the drawable from holding a reference back to this view.
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	        if(LogIncoming.SHOW_DEBUG){
                LogIncoming.d(TAG, "Cleanning background");
	        }
	    }
	    // Recurses depth-first into every child, so passing the root handles a whole view tree.
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	    }     
	}

}
