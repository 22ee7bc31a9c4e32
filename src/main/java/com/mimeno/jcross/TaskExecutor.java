/*
 * Runs Runnables on a fixed-size thread pool built once per instance; non-positive counts fall
 * back to two threads.
 */
package com.mimeno.jcross;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {    
    private ThreadPoolExecutor pool = null;
    
    public TaskExecutor(){
    	configurePool(2);
    }
    
    public TaskExecutor(int numThreads){        
    	// For example, TaskExecutor(0) or TaskExecutor(-3) both build a two-thread pool.
    	if(numThreads <= 0)
    		numThreads = 2;    
    	
    	configurePool(numThreads);
    }
    
    private void configurePool(int numThreads) {    	
    	// Equal core and maximum sizes with an unbounded queue, so extra tasks wait instead of
    	// adding threads.
    	pool = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        pool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
    }
    
    public void execute(Runnable task) {              
        pool.execute(task);
    }                
}
