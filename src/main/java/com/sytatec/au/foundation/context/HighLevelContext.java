/*
 * Learns which wifi the user is on at home and at work by counting each network seen at typical
 * hours for each place. It then compares the most counted network with the one NetworkContext read
 * last. countSSID writes the counts through the broker's DataService, while atHome and atWork only
 * read them and the shared lastSSID.
 */
package com.sytatec.au.foundation.context;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.util.Calendar;

/**
 * Whether the user is at home or at work: 1 when the current wifi (the SSID that NetworkContext
 * read last) is the one most seen at that place, 0 when another, -1 when unknown. The counts come
 * from countSSID, once for each context fetch on wifi.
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

	/**
	 * Counts the wifi once for the place that the local time suggests: home from 21:00 to 07:00,
	 * work Monday to Friday from 09:00 to 17:00, neither otherwise.
	 */
	public static void countSSID(String ssid) {
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int day = now.get(Calendar.DAY_OF_WEEK);
		int place = -1;
		// Home is tested first, so 22:30 on a Saturday counts as home and Wednesday 12:00 counts
		// as work. Wednesday 08:00 or 17:00 counts nowhere, and nothing is stored.
		if (hour >= 21 || hour < 7) {
			place = PLACE_HOME;
		} else if (day != Calendar.SATURDAY && day != Calendar.SUNDAY && hour >= 9 && hour < 17) {
			place = PLACE_WORK;
		}
		if (place >= 0) {
			((DataService) ServiceBroker.getInstance().getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK))
					.incSSIDCount(ssid, place);
		}
	}

	private static int atPlace(int place) {
		String current = NetworkContext.lastSSID;
		ServiceBroker broker = ServiceBroker.getInstance();
		// Unknown before any network has been read or before the broker exists.
		if (current == null || broker == null) {
			return -1;
		}
		DataService data = (DataService) broker.getService(ServiceBroker.SERVICE_DATA_SERVICE_SDK);
		String top = data == null ? null : data.getTopSSID(place);
		// Also unknown while nothing has been counted for this place.
		if (top == null) {
			return -1;
		}
		// The counted value and lastSSID are compared as plain strings, so they must be kept in
		// the same hashed form for a match.
		return top.equals(current) ? 1 : 0;
	}
}
