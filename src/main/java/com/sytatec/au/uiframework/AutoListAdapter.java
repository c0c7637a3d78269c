package com.sytatec.au.uiframework;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Generic, base class to facilitate displaying a list of items where each entry is an instance 
 * of ListViewElement (and concrete subclass).
 */
public abstract class AutoListAdapter<T> extends BaseAdapter implements ListAdapter 
{
	protected List<T> mItems;

	protected Context mContext = null;

	private Comparator<T> aComparator;
	
    public AutoListAdapter(Context pContext, List<T> pItems) 
    {
    	mContext = pContext;
        // replaceItems copies the list, so later changes to pItems do not reach the adapter. A
        // null list gives an empty adapter.
        replaceItems(pItems);
    }

	public AutoListAdapter(Context pContext, List<T> pItems, Comparator<T> pComparator) 
    {
    	mContext = pContext;
    	// The comparator is set before replaceItems so the initial items are sorted.
    	aComparator = pComparator;
        replaceItems(pItems);
    }

    @SuppressWarnings("unchecked")
	protected abstract ListViewElement<T> createListElement(int pPosition, T pItem);

    @SuppressWarnings("unchecked")
	protected ListViewElement<T> convertListElement(int pPosition, T pItem, ListViewElement<T> pView) 
    {
    	pView.update(pItem);
    	return pView;
    }

	public boolean areAllItemsEnabled() 
	{
		return true;
	}

	public boolean isEnabled(int position) 
	{
		return true;
	}

	public int getCount() 
	{
		return mItems.size();
	}

	public Object getItem(int pPosition) 
	{
		return mItems.get(pPosition);
	}

	public T getTypedItem(int pPosition) 
	{
		return mItems.get(pPosition);
	}
	

	public long getItemId(int pPosition) 
	{
		// The id is just the position, so ids shift when items are inserted or removed.
		return pPosition;
	}
	
	public void clearElements() 
	{
		if(mItems != null) 
    	{
    		mItems.clear();
    		notifyDataSetChanged();
    	}
    }

	@SuppressWarnings("unchecked")
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) 
	{
		T lItem = getTypedItem(pPosition);
		ListViewElement<T> lElement = null;
		if(pConvertView != null) 
		{
			// Every view this adapter returns is a ListViewElement, so recycled views can be cast
			// back.
			ListViewElement<T> lConvertView = (ListViewElement<T>)pConvertView; 
			lElement = convertListElement(pPosition, lItem, lConvertView);
		}
		
		// could mean not using pConverView as well as caller opted to not use.
		if(lElement == null) 
		{
			lElement = createListElement(pPosition, lItem);
		}
		
		// Bind Data For View
		lElement.bindData();
		
		return lElement;
	}

	@SuppressWarnings("unchecked")
	public synchronized void removeItem(Object pItem) 
	{
		// Removal uses equals and takes out the first match only. The list is notified even when
		// nothing was removed.
		mItems.remove(pItem);
		notifyDataSetChanged();
	}
	
	/**
	 * This method does not call notifyDataSetChanged, so the caller must. With a comparator, the
	 * item goes before the first element it compares less than. For example, 4 into [1,3,5] gives
	 * [1,3,4,5]. An item equal to existing ones lands after them. Without a comparator, it is
	 * appended.
	 */
	public void updateItem(T item)
	{
		// only add item if its not there.  a remove() call to take it out should be made elsewhere
		if(!mItems.contains(item))
		{
			boolean lAdded = false;

			// remove any equal item
			mItems.remove(item);

			// if a comparator is set, insert the item at its sorted position
			if(aComparator != null)
			{
				int lSize = mItems.size();
				for(int i=0; i < lSize; i++)
				{
					if(aComparator.compare(item, mItems.get(i)) < 0)
					{
						mItems.add(i, item);
						lAdded = true;
						break;
					}
				}
			}

			// item is less/exists after all current items
			if(!lAdded)
			{
				mItems.add(item);
			}
		}
	}

	/**
	 * Replaces the collection with a copy of the given items, sorted if a comparator is set.
	 */
	@SuppressWarnings("unchecked")
	public void replaceItems(List<T> pItems)
	{
		// A fresh list is built, so any list previously held by mItems is left untouched.
		mItems = new ArrayList<T>();
		if(pItems != null)
		{
			mItems.addAll(pItems);
		}
		
		// custom sort if required
		if(aComparator != null)
		{
			Collections.sort(mItems, aComparator);
		}
		
		notifyDataSetChanged();
	}
}
