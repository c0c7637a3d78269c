/*
 * Supplies new, unstarted threads already raised to maximum priority, logging the change under
 * this factory's class name.
 */
package com.sytatec.au.foundation.tool.thread;

import java.util.concurrent.ThreadFactory;

public class HighPrioThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r);
        ThreadUtils.highPrio(t, HighPrioThreadFactory.class.getName());
        return t;
    }

}
