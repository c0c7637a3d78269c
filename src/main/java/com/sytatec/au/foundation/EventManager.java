package com.sytatec.au.foundation;

import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * This is a publisher-subscriber model with service and action as the topic on which a event is posted. 
 * A listener can register for:
 * 1. A specific service and action (Ex: download-completed triggered by downloader), 
 * 2. Just a specific service (Ex: downloader), and 
 * 3. All ((Ex: all changes to the UI listTo redraw the list).
 * 
 * The events are dispatched on a scheduler thread and the listeners must do the appropriate thread management by themselves. 
 * The items in the listener list are stored in the order they were added.
 */
public class EventManager implements IncomingServiceInterface {

    private static final String TAG = EventManager.class.getSimpleName();

	/**
	 * Both are -1, the wildcard value that EventFilter.equals tests for services and actions.
	 */
	public static final int ALL_SERVICES = -1;
	private static final int ALL = -1;
    /**
     * With one thread, events never run concurrently, and events posted with the same delay run in
     * posting order.
     */
    private static final int NUM_EVENT_THREADS = 1;

	/**
	 * This is a list of {type, listener} pairs. This stores types of information that a listener should be subscribing to or dispatced.
	 */
	private final Vector<EventFilter> mEventListeners = new Vector<EventFilter>();
    private ScheduledExecutorService mEventScheduler = Executors.newScheduledThreadPool(NUM_EVENT_THREADS); 
	
	/**
	 * Adds an EventListener to the EventManager for all actions of a service. The EventManager is expected to access these listeners to dispatch events.
	 * 
	 * @param pListener Reference to the EventListener object that wants to listen for events. If the same listener is already registered for the service then it is not added again.
	 * @param pService The service that is being subscribed to.
	 */
	public void addEventListener(EventListener pListener, int pService)
	{
		// Passing ALL as the action makes the entry match every action of pService.
		addEventListener(pListener, pService, ALL);
	}

	/**
	 * Duplicates are found with equalsTo, not equals. The wildcards in equals would refuse a
	 * listener only because another listener already covers the same service.
	 */
	private void addEventListener(EventListener pListener, int pService, int pAction)
	{
		final EventFilter lNewEf = new EventFilter(pService, pAction, null, pListener);
		for(int i = 0; i < mEventListeners.size(); i++) {
			EventFilter lEf = mEventListeners.get(i);
			if(lEf.equalsTo(lNewEf)) return;
		}
		// The listerner is completely new if we have reached this point.
		mEventListeners.add(lNewEf);
	}

	public void postEvent(int pService, int pAction, Object pData)
	{
		// Even with no delay, the event goes through the scheduler thread, so this returns before
		// any listener runs.
		postEventAfter(0, pService, pAction, pData);
	}

    /**
     * The posted filter has a null listener, because only stored filters carry listeners. The
     * returned future can cancel a delayed event before it fires. A negative delay is treated as
     * zero.
     */
    public ScheduledFuture<?> postEventAfter(long delayMS, int pService, int pAction, Object pData) {
        final EventFilter lEvent = new EventFilter(pService, pAction, pData, null);
        return mEventScheduler.schedule(new EventTask(lEvent), delayMS, TimeUnit.MILLISECONDS);
    }
    
    /**
     * Runs on the same single scheduler thread, so it is ordered with posted events.
     */
    public void postRunable(Runnable postingTask) {
        mEventScheduler.schedule(postingTask, 0, TimeUnit.MILLISECONDS);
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
    public void purge() {
    }

    @Override
    public Map<? extends Object, ? extends Object> serviceInfo() {
        return null;
    }

    // Runnable that dispatches a single event
    private final class EventTask implements Runnable {
        private EventFilter event;

        public EventTask(EventFilter event) {
            this.event = event;
        }
        
        @Override
        public void run() {
            try {
                // If one listener throws, the remaining listeners miss this event, but the
                // scheduler thread keeps working. Otherwise the exception would be held in the
                // task's future and never seen.
                dispatchEvent(event);
            } catch (Exception e) { //Can't let the exception handling monkey off our back
                LogIncoming.e(TAG, "Captured exception thrown from event listener", e);
            }
        }
    }

	/**
	 * Removes all the event listeners for the pListener parameter.
	 * 
	 * @param pListener Object reference to the listener to be removed. This method removes all entries that point to the <code>pListener</code>.
	 */
	public void removeEventListener(EventListener pListener) {
		for(int i = 0; i < mEventListeners.size(); i++) {
			EventFilter lEf = mEventListeners.get(i);
			if(lEf.mEventListener == pListener) {
				// Stepping i back makes the element that shifts into slot i get checked next.
				mEventListeners.remove(i--);
			}
		}
	}

	/**
	 * Dispatches the event to all listeners that satisfy this condition. 
	 * The listeners, if any found, are notified in the order they were added.
	 * 
	 * @param pEvent The actual event that must be notified to all listeners.
	 */
	protected void dispatchEvent(EventFilter pEvent) {
        // Each search restarts just after the last hit, so the list is walked once, in order. For
        // example, posting service 4, action 2 reaches entries (4,-1), (4,2) and (-1,x), but not
        // (5,-1). The walk runs over a copy, so listeners added or removed meanwhile shift no index.
        Vector<EventFilter> lListeners = new Vector<EventFilter>(mEventListeners);
        for (int i = lListeners.indexOf(pEvent, 0); i > -1; i = lListeners.indexOf(
                pEvent, ++i)) {
            EventFilter lEventTarget = lListeners.get(i);
            lEventTarget.mEventListener.onEvent(pEvent.mService, pEvent.mAction, pEvent.mData);
        }
	}
    
    public void logListeners() {
        // The message is only built when debug logging is on.
        if(LogIncoming.SHOW_DEBUG) {
            StringBuffer lMsg = new StringBuffer();
            lMsg.append("List of all listeners and their service/action:\n");
            for(EventFilter lFilter : new Vector<EventFilter>(mEventListeners)) {
                lMsg.append("    ");
                lMsg.append(lFilter.mEventListener.getClass().getSimpleName());
                lMsg.append(" : ");
                lMsg.append(lFilter.mEventListener);
                lMsg.append(": ");
                lMsg.append("S: ");
                lMsg.append(lFilter.mService);
                lMsg.append(", A: ");
                lMsg.append(lFilter.mAction);
                lMsg.append("\n");
            }
            LogIncoming.i(getClass().getSimpleName(), lMsg.toString());
        }
    }
}
