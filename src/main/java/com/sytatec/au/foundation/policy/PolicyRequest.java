/*
 * Describes the GET request that fetches the policy: a version-2 URI carrying the access token,
 * Policy as the response type, and the policy service's event codes for the reply. It is only
 * sent, never decoded from a map.
 */
package com.sytatec.au.foundation.policy;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.net.URI;
import java.util.Map;

public class PolicyRequest implements ApiRequest {

	private String mAccessToken = null;

	PolicyRequest() {
	}

	public PolicyRequest(String accessToken) {
		mAccessToken = accessToken;
	}
	
	@Override
	public EncodedMap<String, Object> encode() {
		return null;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		throw new RuntimeException("De-serialization is not supported");
	}

	@Override
	public URI requestUri() {
		// The token given to the constructor goes into the builder; with the no-argument
		// constructor it stays null.
		IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, mAccessToken).appendPolicyMethod().appendAccessToken();
		return builder.build();
	}

	@Override
	public Class<? extends Encodable> getResponseType() {
		return Policy.class;
	}

	@Override
	public int getEventService() {
		// PolicyService listens on this code and casts success data to Policy, so it must agree
		// with getResponseType.
		return PolicyService.ServicePolicy.SERVICE_POLICY;
	}

	@Override
	public int getSuccessEventAction() {
		return PolicyService.ServicePolicy.POLICY_SUCCESS;
	}

	@Override
	public int getErrorAction() {
		return PolicyService.ServicePolicy.POLICY_ERROR;
	}

	@Override
	public String toString() {
		return "PolicyRequest [mAccessToken=" + mAccessToken + "]";
	}
	
	

}
