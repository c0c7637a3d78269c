/*
 * A support-library fragment that inflates a layout containing a ListView, attaches an adapter
 * supplied by the subclass, and redraws the list when the event manager reports a successful
 * thumbnail download. The layout and list ids come from the constructor and are kept in the saved
 * state, so a fragment re-created through the no-argument constructor gets them back in onCreate
 * before onCreateView inflates. The event dispatcher is added in onCreateView and removed in
 * onDestroyView, so it stays registered for the lifetime of the fragment's view. Clicks and long
 * clicks on rows are passed to the ListViewElement row views.
 */
package com.sytatec.au.uiframework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sytatec.au.foundation.AndroidEventDispatcher;
import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService.ServiceThumbDownload;

public abstract class AutoListFragment<T> extends Fragment 
	implements EventListener, 
		View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener 
{
	private static final String LIST_VIEW_ID = "LIST_VIEW_ID";

	private static final String FRAGMENT_VIEW_ID = "FRAGMENT_VIEW_ID";

	private static final String TAG = AutoListFragment.class.getSimpleName();

	protected EventManager mEventManager;

	protected final AndroidEventDispatcher mEventDispatcher;

	protected ListView mListView;
	
	private int mListViewId;
	
	private int mFragmentViewId;

	protected AutoListAdapter<T> mAdapter;

	/**
	 * 
	 * @param pFragmentViewId R.layout.fragment_#FRAGMENT#
	 * @param pListViewId R.id.#LIST#
	 */
	public AutoListFragment(int pFragmentViewId, int pListViewId)
	{
		mFragmentViewId = pFragmentViewId;
		mListViewId = pListViewId;		
		
		// Both constructors read the event manager from ServiceBroker.getInstance() when the
		// fragment is built, so the broker must already exist or this call throws.
		mEventManager = ServiceBroker.getInstance().getEventManager();
		mEventDispatcher = new AndroidEventDispatcher(this);
	}

	/**
	 * Both ids start at 0 here and must be restored from the saved state in onCreate before
	 * onCreateView uses them to inflate.
	 */
	public AutoListFragment() 
	{
		mEventManager = ServiceBroker.getInstance().getEventManager();
		mEventDispatcher = new AndroidEventDispatcher(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);

		// save state for creation
		outState.putInt(FRAGMENT_VIEW_ID, mFragmentViewId);
		// The system re-creates the fragment through the no-argument constructor, and onCreate
		// reads these two values back.
		outState.putInt(LIST_VIEW_ID, mListViewId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Each key is checked on its own, so a missing key keeps the value the constructor set.
		if(savedInstanceState != null) 
		{
			if(savedInstanceState.containsKey(FRAGMENT_VIEW_ID)) 
			{
				mFragmentViewId = savedInstanceState.getInt(FRAGMENT_VIEW_ID);
			}
			if(savedInstanceState.containsKey(LIST_VIEW_ID)) 
			{
				mListViewId = savedInstanceState.getInt(LIST_VIEW_ID);
			}
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle pSavedInstanceState) 
	{
		super.onCreateView(inflater, container, pSavedInstanceState);
	
		// The adapter is created before the dispatcher is added, so mAdapter is already set when
		// onEvent redraws the list.
		mAdapter = createListAdapter();
		mEventManager.addEventListener(mEventDispatcher, ServiceThumbDownload.SERVICE_ID);
		
		// Passing false for attachToRoot leaves attaching the returned view to the fragment
		// manager.
		View rootView = inflater.inflate(mFragmentViewId, container, false);
		mListView = (ListView) rootView.findViewById(mListViewId);
		mListView.setAdapter(mAdapter);
		
		// Subclasses can return false from shouldDetectClicks to leave the list without item click
		// listeners.
		if(shouldDetectClicks()) 
		{
			mListView.setOnItemLongClickListener(this);
			mListView.setOnItemClickListener(this);
		}
		return rootView;
	}
	
	public void onDestroyView() 
	{
		if (LogIncoming.SHOW_DEBUG)
		{
			LogIncoming.i(TAG, "************* Destroying + " + this.getTag() + ". EventListener removed ***************");
		}

	    // This matches the add in onCreateView, so each create and destroy of the view registers
	    // and unregisters the dispatcher once.
	    mEventManager.removeEventListener(mEventDispatcher);
	    
		super.onDestroyView();
	}
	
	public void onEvent(int pService, int pAction, Object pData) 
	{
		LogIncoming.e(TAG, "event " + pData);
		
		switch(pService) 
		{
		// Only the successful thumbnail action triggers notifyDataSetChanged, which makes the list
		// rebind its visible rows through the adapter's getView.
		case ServiceThumbDownload.SERVICE_ID:
			if(pAction == ServiceThumbDownload.THUMB_SUCCESS) 
			{
				mAdapter.notifyDataSetChanged();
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
			((ListViewElement<?>) pV).performOnClick();
		}
	}

	/**
	 * Generic handler for events that are concrete subclasses of ListViewElement.  
	 * Will call through to performOnClick().
	 */

	public void onItemClick(AdapterView<?> pParent, View pView, int pPosition, long pId) 
	{
		((ListViewElement<?>)pView).performOnClick();
	}

	/**
	 * This is called on every onCreateView, and the returned adapter replaces any earlier one in
	 * mAdapter.
	 */
	protected abstract AutoListAdapter<T> createListAdapter();

	protected boolean shouldDetectClicks() 
	{
		return true;
	}

	/**
	 * The cast is unchecked, so every row the adapter returns must be a ListViewElement. Returning
	 * true marks the long click as consumed, so no ordinary item click follows it.
	 */
	public boolean onItemLongClick(AdapterView<?> pParent, View pView, int pPosition, long pId) 
	{
        ((ListViewElement<?>)pView).performOnLongClick();
        return true;
	}

	public void updateList() 
	{
		mAdapter.notifyDataSetChanged();
	}
}
