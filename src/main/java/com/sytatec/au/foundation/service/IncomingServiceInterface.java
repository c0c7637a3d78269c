package com.sytatec.au.foundation.service;

import java.util.Map;

/**
* Wrapper interface for SDK services. The {@link ServiceBroker} class mnages all SDK services
* and provides a single access point for services:
* <ul>
* <li>{@link #configure()} - read all required configuration items and perform initalization steps required</li>
* <li>{@link #start()} - start and run the service</li>
* <li>{@link #stop()} - stop and shutdown the service</li>
* </ul>
 * 
 */

public interface IncomingServiceInterface {

/**
* Perform service configuration 
*/
	
	public void configure();
	
/**
* Start the service. This method MUST NOT block the main UI thread.
*/
	
	public void start();
	
/**
* Stop the service.
*/
	
	public void stop();
	
/**
* Release service Memory
*/
	
	public void purge();

/**
* Return information about this service that the system may collect for debugging purposes.
*/
	
	public Map<? extends Object, ? extends Object> serviceInfo();
	
}
