package com.sytatec.au.uiframework;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sytatec.au.foundation.AndroidEventDispatcher;
import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService.ServiceThumbDownload;

/**
 * Wrapper class to simplify notification of list views when data comes in.
 */
public class AutoListActivity extends Activity 
		implements EventListener, View.OnClickListener, 
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{
	private static final String TAG = AutoListActivity.class.getSimpleName();

	protected EventManager mEventManager;
	
	protected final AndroidEventDispatcher mEventDispatcher 
		= new AndroidEventDispatcher(this);
	
	protected ListView mListView;
	
	protected AutoListAdapter<?> mAdapter;

	@Override
	protected void onCreate(Bundle pSavedInstanceState) 
	{
		super.onCreate(pSavedInstanceState);
	
		// The adapter is created before the event manager is looked up. The base createListAdapter
		// throws, so a subclass that doesn't override it fails here.
		mAdapter = createListAdapter();
		setEventMgr();
		// Thumbnail arrivals (event service 10) refresh the list until onDestroy.
		if(mEventManager != null) 
		{
			mEventManager.addEventListener(mEventDispatcher, ServiceThumbDownload.SERVICE_ID);
		}
	}

	@Override
	protected void onDestroy() 
	{
		if (LogIncoming.SHOW_DEBUG)
		{
			LogIncoming.i(TAG, "************* Destroying + " + this.getComponentName() + ". EventListener removed ***************");
		}
		if(mEventManager != null) 
		{
			mEventManager.removeEventListener(mEventDispatcher);
		}
		
		super.onDestroy();
	}


	/**
	 * Fetches the EventManager from the ServiceBroker if it is available and not yet set.
	 */
    private void setEventMgr() 
    {
        // If no ServiceBroker instance exists yet, mEventManager stays null. A manager that is
        // already set is kept.
        if(ServiceBroker.getInstance() != null && mEventManager == null) 
        {
            mEventManager = ServiceBroker.getInstance().getEventManager();
        }
    }
	
	/**
	 * Only action 0 of service 10 (a thumbnail arrived) refreshes the list; other events are ignored.
	 */
	public void onEvent(int pService, int pAction, Object pData) 
	{
		switch(pService) 
		{
			case ServiceThumbDownload.SERVICE_ID:
				if(pAction == ServiceThumbDownload.THUMB_SUCCESS) 
				{
					updateList();
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Generic handler for events that are concrete subclasses of ListViewElement.  
	 * Will call through to performOnClick().
	 */
	public void onClick(View pV) 
	{
		if(pV instanceof ListViewElement) 
		{
			((ListViewElement) pV).performOnClick();
		}
	}

	/**
	 * Generic handler for events that are concrete subclasses of ListViewElement.  
	 * Will call through to performOnClick().
	 */

	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) 
	{
		((ListViewElement)pView).performOnClick();
	}

	/**
	 * Subclasses must override this; onCreate calls it unconditionally.
	 */
	protected AutoListAdapter<?> createListAdapter() 
	{
		throw new RuntimeException("must implement");
	}

	public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition, long pId) 
	{
        ((ListViewElement)pView).performOnLongClick();
        // Returning true consumes the long press, so the list does not also deliver an item click
        // for it.
        return true;
	}

	public void updateList() 
	{
		// Call only after onCreate, which assigns mAdapter.
		mAdapter.notifyDataSetChanged();
	}
}
