/*
 * Tracks headset plug state through one static receiver registered for ACTION_HEADSET_PLUG. start
 * creates it only once, and getState reads the last received state, or -1 before start or before
 * any broadcast.
 */
package com.sytatec.au.foundation.context;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sytatec.au.foundation.tool.LogIncoming;

public class HeadSetContext extends BroadcastReceiver{

	static final String TAG = HeadSetContext.class.getName();
	int state = -1;
	
	public HeadSetContext(Context ctx){
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		ctx.registerReceiver(this, filter);
	}
	
	static HeadSetContext headset = null;
	
	public static int getState(){
		if(headset!=null){
		return headset.state;
		}
		
		return -1;
	}
	
	public static void start(Context ctx){
		if(headset == null){
			headset = new HeadSetContext(ctx);
		} 
	}

	@Override
	public void onReceive(Context context, Intent headSetIntent) {
		
	     // A missing state extra stores -1, the same value getState reports as unknown.
	     state = headSetIntent.getIntExtra("state", -1);
	     String name = headSetIntent.getStringExtra("name");

	      LogIncoming.d(TAG, state+" headset name "+name);
		
	}
}
