package com.sytatec.au.foundation.database;

import com.sytatec.au.foundation.tool.thread.HighPrioThreadFactory;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class QueueWritable {
	
	private static volatile QueueWritable instance = null;
	private static BlockingQueue<Runnable> queue;
	private static ExecutorService executor;
	
	/**
	 * Reassigns the static queue and executor each time it runs.
	 */
	private QueueWritable()
	{
		queue = new ArrayBlockingQueue<Runnable>(550,true);
		// A single worker thread, so tasks run one at a time in submission order; waiting tasks sit
		// in the queue.
		executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue, new HighPrioThreadFactory());
	}
	
	public static void AddElement(Runnable myTask) 
	{
		checkIfReady();
		executor.execute(myTask);
	}
	
	public static int getSizeQueue()
	{
		checkIfReady();
		return queue.size();
	}
	
	public static boolean isBusy()
	{
		checkIfReady();
        return !(queue.size()==0);
	}

	/**
	 * method used to reinit data if QueueWritable is not initialized yet
	 * or its queue or executor is missing.
	 */
	private static synchronized void checkIfReady()
	{
        // Lazily creates the instance on the first call to any static method, or again if a field
        // is null.
        if(instance == null || queue == null || executor == null) {
        	instance = new QueueWritable();
        }
	}
	
	
}
