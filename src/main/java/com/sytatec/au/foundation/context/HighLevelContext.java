package com.sytatec.au.foundation.context;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;

/**
 * Whether the user is at home or at work: 1 when the current wifi (the SSID that NetworkContext
 * read last) is the one most seen at that place, 0 when another, -1 when unknown.
 */
public class HighLevelContext {

	public static final int PLACE_HOME = 0;
	public static final int PLACE_WORK = 1;

	public static int atHome() {
		return atPlace(PLACE_HOME);
	}

	public static int atWork() {
		return atPlace(PLACE_WORK);
	}

	private static int atPlace(int place) {
		String current = NetworkContext.lastSSID;
		ServiceBroker broker = ServiceBroker.getInstance();
		if (current == null || broker == null) {
			return -1;
		}
		DataService data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
		String top = data == null ? null : data.getTopSSID(place);
		if (top == null) {
			return -1;
		}
		return top.equals(current) ? 1 : 0;
	}
}
