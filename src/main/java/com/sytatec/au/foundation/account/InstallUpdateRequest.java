/*
 * Builds a request that updates an existing install. It can carry targets, a user interval and
 * custom attributes, plus the access token. encode() includes each optional part only when it is
 * set, and always includes the token. Decoding is not supported. The reply is read as a generic
 * JSONResponse. The URI is built like InstallRequest's, but it uses this request's own token
 * instead of the one in preferences.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.net.URI;
import java.util.Map;

public class InstallUpdateRequest implements ApiRequest {

	private static final String ACCESS_TOKEN = "access_token";
	private static final String CUSTOM_ATTRIBUTES = "custom";
	private static final String TARGET = "targets";
	private static final String USER_INTERVAL = "user_interval";
	
	private String mAccessToken;
	private Map<String,String> mCustomAttributes;
	/**
	 * A negative value means no interval, so encode() omits it: 0 is sent as 0, while -1 leaves
	 * out the key.
	 */
	private int mUserInterval = -1;
	private Map<String,String> mTarget;

	InstallUpdateRequest(String accessToken, Map<String,String> customAttributes, int userInterval, Map<String,String> target){
		mAccessToken = accessToken;
		mCustomAttributes = customAttributes;
		mUserInterval = userInterval;
		mTarget = target;
	}
	
	@Override
	public EncodedMap<String, Object> encode() {
		EncodedMap<String,Object> result = new EncodedMap<String,Object>();

		if (mTarget != null){
			result.put(TARGET, mTarget);
		}
		
		if (mUserInterval >= 0){
			result.put(USER_INTERVAL, mUserInterval);
		}
		
		if (mCustomAttributes != null){
			result.put(CUSTOM_ATTRIBUTES, mCustomAttributes);
		}
		
		// Always written, even when the token is null.
		result.put(ACCESS_TOKEN, mAccessToken);
		
		return result;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		// Always throws, so this request cannot be rebuilt from a map.
		throw new RuntimeException("Decode not supported");
	}

	@Override
	public URI requestUri() {
		IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, mAccessToken);
		builder.appendInstallMethod();
		return builder.build();
	}

	@Override
	public Class<? extends Encodable> getResponseType() {
		return JSONResponse.class;
	}
	
	@Override
	public int getEventService() {
		return SessionService.ServiceInstall.INSTALL_SERVICE_ID;
	}
	
	@Override
	public int getSuccessEventAction() {
		// The same service id as InstallRequest, told apart by these update-specific actions.
		return SessionService.ServiceInstall.INSTALL_UPDATE_SUCCESS;
	}
	
	@Override
	public int getErrorAction() {
		return SessionService.ServiceInstall.INSTALL_UPDATE_ERROR;
	}

	@Override
	public String toString() {
		return "InstallUpdateRequest [mAccessToken=" + mAccessToken + ", mContentToken=" + mCustomAttributes + ", mUserInterval=" + mUserInterval + ", mTarget=" + mTarget + "]";
	}

	
	
}
