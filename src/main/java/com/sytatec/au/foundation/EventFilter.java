/*
 * Holds one service, action, data and listener, and serves both as a registered subscription and
 * as a posted event. The loose equals matches events to subscriptions, and equalsTo spots
 * duplicate registrations.
 */
package com.sytatec.au.foundation;

final class EventFilter {
    public final int mService;
    public final int mAction;
    public final Object mData;
    
    /**
     * Null on posted events. On subscriptions it is set, and dispatch calls it.
     */
    final EventListener mEventListener;
    public EventFilter(int pService, int pAction, Object pData, EventListener pEventListener) {
        mService = pService;
        mAction = pAction;
        mData = pData;
        mEventListener = pEventListener;
    }
    
    @Override
    public boolean equals(Object pO) {
        // This match is used by Vector.indexOf while dispatching. ALL_SERVICES on either side
        // matches anything, so (-1,x) equals (4,2), while (4,2) and (5,-1) differ.
        EventFilter lOther = (pO instanceof EventFilter) ? (EventFilter) pO : null;
        if(lOther == null) return false;
        if (lOther.mService == EventManager.ALL_SERVICES || mService == EventManager.ALL_SERVICES) return true;
        if (lOther.mService == mService && lOther.mAction == mAction) return true;
        // An action of -1 matches every action of the service
        if (lOther.mService == mService && (lOther.mAction == -1 || mAction == -1)) return true;
        //action is more specific than service but less specific than All.
        return false;
    }
    
    @Override
    public int hashCode() {
        // Every instance gets the same hash, which stays consistent with the loose equals.
        assert false : "hashCode not designed";
        return 42; // any arbitrary constant will do
    }
    
    /**
     * Strict match on service, action and the same listener instance, ignoring data. Registration
     * uses it to skip duplicates.
     */
    public boolean equalsTo(Object pO) {
        EventFilter lOther = (pO instanceof EventFilter) ? (EventFilter) pO : null;
        if(lOther == null) return false;
        if(lOther.mService == mService && lOther.mAction == mAction && lOther.mEventListener == mEventListener) return true; 
        return false;
    }
    
    @Override
    public String toString(){
        StringBuilder lRet = new StringBuilder();
        lRet.append("Event=[");
        lRet.append(mService);
        lRet.append(",");
        lRet.append(mAction);
        lRet.append(",");
        lRet.append(mData);
        lRet.append(",");
        lRet.append(mEventListener);
        lRet.append("]");
        return lRet.toString();
    }
}
