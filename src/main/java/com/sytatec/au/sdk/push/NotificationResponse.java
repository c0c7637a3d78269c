/*
 * Parses the reply to a notification request. Both values sit in a nested notification map, which
 * encode rebuilds in the same shape and updateFrom reads back.
 */
package com.sytatec.au.sdk.push;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;

import java.util.Map;

public class NotificationResponse
	implements Encodable {
	private static final String SUCCESS = "success";
	private static final String MULTICAST_ID = "multicast_id";
	private static final String NOTIFICATION = "notification";

	private long mMulticastId;
	private int mSuccess;

	@Override
	public EncodedMap<String, Object> encode() {
		EncodedMap<String, Object> payload = new EncodedMap<>();
		EncodedMap<String, Object> notificationData = new EncodedMap<>();
		notificationData.put( SUCCESS, mSuccess );
		notificationData.put( MULTICAST_ID, mMulticastId );
		
		payload.put( NOTIFICATION, notificationData );
		return payload;
	}

	@Override
	public void updateFrom( Map<String, Object> data ) {
		@SuppressWarnings("unchecked")
		Map<String, Object> notificationData = (Map<String, Object>) data.get( NOTIFICATION );
		// The casts require multicast_id to be a Long and success an Integer. A missing
		// notification map, a missing key, or a multicast id stored as an Integer throws instead
		// of defaulting.
		mMulticastId = (Long) notificationData.get( MULTICAST_ID );
		mSuccess = (Integer) notificationData.get( SUCCESS );
	}

	@Override
	public String toString() {
		return "NotificationResponse [mMulticastId=" + mMulticastId + ", mSuccess=" + mSuccess + "]";
	}

}
