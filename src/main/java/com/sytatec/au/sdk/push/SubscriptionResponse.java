/*
 * Holds the server-assigned identifier returned after a push subscription request and converts it
 * to and from a nested map. encode writes {"subscription": {"subscription_id": id}} and updateFrom
 * reads that same shape back, so the two round-trip. Equality and hash depend only on the
 * identifier.
 */
package com.sytatec.au.sdk.push;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;

import java.util.Map;

public class SubscriptionResponse implements Encodable
{
	private static final String SUBSCRIPTION_ID = "subscription_id";
	private static final String SUBSCRIPTION_DATA = "subscription";

	/**
	 * Stays 0 until updateFrom or the package-private constructor sets it.
	 */
	private long mSubscriptionId;

	public SubscriptionResponse()
	{
	}
	
	SubscriptionResponse(long subscriptionId)
	{
		this.mSubscriptionId = subscriptionId;
	}
	
	@Override
	public EncodedMap<String, Object> encode()
	{
		EncodedMap<String, Object> payload = new EncodedMap<String, Object>();
		EncodedMap<String, Object> subscriptionData = new EncodedMap<String, Object>();

		subscriptionData.put(SUBSCRIPTION_ID, this.mSubscriptionId);
		
		payload.put(SUBSCRIPTION_DATA, subscriptionData);
		return payload;
	}

	@Override
	public void updateFrom(Map<String, Object> data)
	{
		// The identifier sits one level down, so the value under the subscription key must be a
		// map; any other type fails this cast with ClassCastException.
		Map<String, Object> subscriptionData = (Map<String, Object>) data.get(SUBSCRIPTION_DATA);
		this.mSubscriptionId = EncodingUtils.readLong(subscriptionData, SUBSCRIPTION_ID);
	}

	/**
	 * Retrieve the identifier of the subscription.
	 * 
	 * @return Unique identifier of the subscription, as stored on the server that the subscription
	 * request was sent to.
	 */
	public long getSubscriptionId() 
	{
		return this.mSubscriptionId;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XORing its high and low halves, e.g. id 1 gives 31 +
		// 1 = 32.
		result = prime * result + (int) (mSubscriptionId ^ (mSubscriptionId >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SubscriptionResponse other = (SubscriptionResponse) obj;
		if (mSubscriptionId != other.mSubscriptionId)
			return false;
		return true;
	}

	@Override
	public String toString() 
	{
		return "SubscriptionResponse [mSubscriptionId=" + mSubscriptionId
				+ "]";
	}
}
