package com.sytatec.au.uiframework;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Base class for any object that is displayed in the list.
 *
 * @param <T> type of the user object being made available in this element
 */
public class ListViewElement<T> extends RelativeLayout 
{
	protected T mUnderlyingItem;
	
	public ListViewElement(Context context, T pUnderlyingItem) 
	{
		super(context);
		mUnderlyingItem = pUnderlyingItem;		
	}

	/**
	 * AutoListAdapter.getView calls this hook every time the element is displayed.
	 */
	protected void bindData() { }
	
	public T getUnderlyingItem() 
	{
		return mUnderlyingItem;
	}

	public void update(T pUpdated) 
	{
		mUnderlyingItem = pUpdated;
	}

	/**
	 * Re-running update with the current item lets subclasses that override update recompute state
	 * before bindData redraws.
	 */
	protected void refresh() 
	{
		update(mUnderlyingItem);
		bindData();
	}

	/**
	 * These are no-op defaults; the list click handlers call them.
	 */
	public void performOnLongClick() { }
	public void performOnClick() {	}
}
