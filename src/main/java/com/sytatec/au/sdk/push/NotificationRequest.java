/*
 * Describes an API call to the notification method. encode sends an access token and a collapse
 * key, and the reply is parsed as NotificationResponse. requestUri builds a version 2 URI from the
 * access token held in the SDK preferences, not from the token given to the constructor.
 */
package com.sytatec.au.sdk.push;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.preference.IncomingPreferencesSDK;

import java.net.URI;
import java.util.Map;

public class NotificationRequest
	implements ApiRequest {
	private static final String COLLAPSE_KEY = "collapse_key";
	private static final String ACCESS_TOKEN = "access_token";

	private String mAccessToken;
	/**
	 * Sent as collapse_key by encode; it stays "feed" unless updateFrom replaces it.
	 */
	private String mCollapseKey = "feed";

	public NotificationRequest( String accessToken ) {
		mAccessToken = accessToken;
	}

	@Override
	public EncodedMap<String, Object> encode() {
		EncodedMap<String, Object> payload = new EncodedMap<>();
		payload.put( ACCESS_TOKEN, mAccessToken );
		payload.put( COLLAPSE_KEY, mCollapseKey );
		return payload;
	}

	@Override
	public void updateFrom( Map<String, Object> data ) {
		// Both fields are overwritten, and each becomes null when its key is missing from data.
		mAccessToken = (String) data.get( ACCESS_TOKEN );
		mCollapseKey = (String) data.get( COLLAPSE_KEY );
	}

	@Override
	public URI requestUri() {
		String accessToken = IncomingPreferencesSDK.getAccessTokenStatic();
		IncomingURIBuilder uriBuilder =
			new IncomingURIBuilder( IncomingURIBuilder.ApiVersion.API_VERSION_2, accessToken ).appendNotificationMethod();
		return uriBuilder.build();
	}

	@Override
	public Class<? extends Encodable> getResponseType() {
		return NotificationResponse.class;
	}

	@Override
	public int getEventService() {
		// Outcomes are reported under the NOTIFICATION_REQUEST_RESPONSE event type, and the
		// success and error action codes below tell them apart.
		return EventListener.EventTypes.NOTIFICATION_REQUEST_RESPONSE;
	}

	@Override
	public int getSuccessEventAction() {
		return 0;
	}

	@Override
	public int getErrorAction() {
		return 1;
	}
}
