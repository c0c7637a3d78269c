package com.sytatec.au.sdk.push;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.push.notification.PushVideoNotificationService.ServiceSubscription;

import java.net.URI;
import java.util.Map;

/**
 * Request that subscribes the device for push notifications.
 */
public class SubscriptionRequest implements ApiRequest
{
	/**
	 * Register for notifications using a "Sender ID".
	 *
	 * Your app can send multiple types of messages by using more than one Sender ID.
	 * A Sender ID is a project number that you acquire from the Google APIs Console.
	 */
	public static final String INCOMING_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/*
	 * Different types of push notification providers.
	 */
	private static final String PUSH_TYPE_GCM = "gcm";

	/*
	 * Push notifications Json key constants:
	 */
	private static final String OS_VERSION = "os_version";
	private static final String APP_VERSION = "app_version";
	private static final String PUSH_TOKEN = "push_token";
	private static final String PUSH_TYPE = "push_type";
	private static final String SENDER_ID = "sender_id";
	private static final String ACCESS_TOKEN = "access_token";
	
	/**
	 * The Sender ID is missing or invalid. It is possible that it was not 
	 * obtained in the right way, and hence does not represent a Sender ID on
	 * GCM's servers. Or it's a Sender ID that is not associated with the registrationToken
	 * (i.e. you're using another project's Sender ID). Or it's a Sender ID that
	 * has expired. 
	 */
	public final static int ERR_BAD_SENDER_ID = 400;
	
	/**
	 * The registrationToken is invalid. This error occurs typically because the 
	 * registrationToken was reset by the client without an unregister call, it 
	 * was earlier registered for a different project (i.e. another package
	 * name becomes updated), it was expired, or some other generic error.
	 * In this state, the client should request a new registrationToken. 
	 */
	public final static int ERR_UNAUTHORIZED = 401;
	
	private String mAccessToken;		// User access token, or null if none
	private String mSenderId;			// Make sure to register for notifications with this id
	private String mPushType;			// Push notification service type
	private String mPushToken;			// Push notification token
	private String mAppVersion;			// The installed app version of the Ketchup app
	private String mOsVersion;			// The operating system version of the device

	/**
	 * Every field stays null until updateFrom fills it.
	 */
	public SubscriptionRequest()
	{
	}

	public SubscriptionRequest(String accessToken, String senderId, String pushToken, String appVersion, String osVersion)
	{
		this.mAccessToken = accessToken;
		this.mSenderId = senderId;
		this.mPushToken = pushToken;
		this.mAppVersion = appVersion;
		this.mOsVersion = osVersion;
		// The full constructor takes no push type and always sets GCM; only updateFrom can set
		// another type.
		this.mPushType = PUSH_TYPE_GCM;
	}
	
	@Override
	public EncodedMap<String, Object> encode()
	{
		// The keys match those read in updateFrom, so encoding and then updating restores every
		// field. Null fields are put as they are.
		EncodedMap<String, Object> payload = new EncodedMap<String, Object>();	
		payload.put(ACCESS_TOKEN, this.mAccessToken);
		payload.put(SENDER_ID, this.mSenderId);
		payload.put(PUSH_TYPE, this.mPushType);
		payload.put(PUSH_TOKEN, this.mPushToken);
		payload.put(APP_VERSION, this.mAppVersion);
		payload.put(OS_VERSION, this.mOsVersion);
		return payload;
	}

	@Override
	public void updateFrom(Map<String, Object> data) 
	{
		// A missing key leaves the field null. A value that is not a String throws
		// ClassCastException here, which can leave earlier fields already overwritten.
		this.mAccessToken = (String) data.get(ACCESS_TOKEN);
		this.mSenderId = (String) data.get(SENDER_ID);
		this.mPushType = (String) data.get(PUSH_TYPE);
		this.mPushToken = (String) data.get(PUSH_TOKEN);
		this.mAppVersion = (String) data.get(APP_VERSION);
		this.mOsVersion = (String) data.get(OS_VERSION);
	}

	@Override
	public Class<? extends Encodable> getResponseType() 
	{	
		return SubscriptionResponse.class;
	}

	@Override
	public URI requestUri() 
	{		
		// The URI uses the access token stored in preferences, not mAccessToken, so the token in
		// the URI and the one in the payload can differ.
		String accessToken = ServiceBroker.getInstance().getAccessTokenFromPrefs();
		IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, accessToken);
		
		builder.appendSubscriptionMethod().appendAccessToken();
		return builder.build();
	}

	@Override
	public int getEventService() 
	{
		return ServiceSubscription.SUBSCRIPTION_SERVICE_ID;
	}

	@Override
	public int getSuccessEventAction() 
	{
		return ServiceSubscription.SUBSCRIPTION_SUCCESS;
	}

	@Override
	public int getErrorAction() 
	{
		return ServiceSubscription.SUBSCRIPTION_ERROR;
	}
	
	@Override
	public int hashCode() 
	{
		// This uses the same six fields as equals, so equal requests hash alike. A null field adds
		// 0.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
		result = prime * result
				+ ((mAppVersion == null) ? 0 : mAppVersion.hashCode());
		result = prime * result
				+ ((mOsVersion == null) ? 0 : mOsVersion.hashCode());
		result = prime * result
				+ ((mPushToken == null) ? 0 : mPushToken.hashCode());
		result = prime * result
				+ ((mPushType == null) ? 0 : mPushType.hashCode());
		result = prime * result
				+ ((mSenderId == null) ? 0 : mSenderId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// This compares exact classes, so a subclass instance is never equal to a
		// SubscriptionRequest.
		if (getClass() != obj.getClass())
			return false;
		SubscriptionRequest other = (SubscriptionRequest) obj;
		if (mAccessToken == null) 
		{
			if (other.mAccessToken != null)
				return false;
		} 
		else if (!mAccessToken.equals(other.mAccessToken))
			return false;
		if (mAppVersion == null) 
		{
			if (other.mAppVersion != null)
				return false;
		} 
		else if (!mAppVersion.equals(other.mAppVersion))
			return false;
		if (mOsVersion == null) 
		{
			if (other.mOsVersion != null)
				return false;
		} 
		else if (!mOsVersion.equals(other.mOsVersion))
			return false;
		if (mPushToken == null) 
		{
			if (other.mPushToken != null)
				return false;
		} 
		else if (!mPushToken.equals(other.mPushToken))
			return false;
		if (mPushType == null) 
		{
			if (other.mPushType != null)
				return false;
		} 
		else if (!mPushType.equals(other.mPushType))
			return false;
		if (mSenderId == null) 
		{
			if (other.mSenderId != null)
				return false;
		} 
		else if (!mSenderId.equals(other.mSenderId))
			return false;
		return true;
	}

	@Override
	public String toString() 
	{
		return "SubscriptionRequest [mAccessToken=" + mAccessToken
				+ ", mSenderId=" + mSenderId + ", mPushType=" + mPushType
				+ ", mPushToken=" + mPushToken + ", mAppVersion="
				+ mAppVersion + ", mOsVersion=" + mOsVersion + "]";
	}
}
