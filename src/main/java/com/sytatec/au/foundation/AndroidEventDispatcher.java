package com.sytatec.au.foundation;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A wrapper for the EventListener class that forwards events through to the handler's message loop.
 * Events are delivered asynchronously on the main thread.
 */
public class AndroidEventDispatcher implements EventListener {

    /**
     * The EventListener that this dispatcher will output the events to.
     */
    private final EventListener	mEventDelegate;
    
    public AndroidEventDispatcher(EventListener eventDelegate) {
        mEventDelegate = eventDelegate;
    }
    
    @Override
    public void onEvent(int pService, int pAction, Object pData) {
        EventFilter lEv = new EventFilter(pService, pAction, pData, mEventDelegate);
        // The service id goes in the message's what field, and the EventFilter carries service,
        // action and data over to the main thread.
        mHandler.sendMessage(mHandler.obtainMessage(pService, lEv));
    }
    
    /**
     * Bound to the main looper, so handleMessage always runs on the UI thread, whichever thread
     * called onEvent.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message pMsg) {
            EventFilter event = (EventFilter) pMsg.obj;
            // The message is picked off the queue and handled in the main UI thread
            mEventDelegate.onEvent(event.mService, event.mAction, event.mData);
        }
    };

    @Override
    public String toString() {
        return (mEventDelegate == null) ? "null" : mEventDelegate.getClass().getSimpleName();
    }
}
