/*
 * Holds the decoded reply to an install request: an install id, an access token and, when present,
 * a Policy. encode() nests the id and token under "install" and merges the policy's own encoded
 * entries into the top-level map. updateFrom() mirrors this: it reads the "install" sub-map, and
 * builds a Policy only when a "policy" key exists, giving it the whole top-level map.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.policy.Policy;

import java.util.Map;

public class InstallResponse implements Encodable {

	private static final String INSTALL_KEY = "install";
	private static final String POLICY_KEY = "policy";
	private static final String ACCESS_TOKEN = "access_token";
	private static final String INSTALL_ID = "install_id";

	private int mInstallId;
	private String mAccessToken;
	private Policy mPolicy;
	
	/* package local */ InstallResponse(int installId, String accessToken, Policy policy){
		mInstallId = installId;
		mAccessToken = accessToken;
		mPolicy = policy;
	}

	public InstallResponse() {
		
	}

	public int getInstallId() {
		return mInstallId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	@Override
	public EncodedMap<String, Object> encode() {

		EncodedMap<String,Object> result = new EncodedMap<String,Object>();
		
		EncodedMap<String,Object> install = new EncodedMap<String, Object>();
		
		install.put(INSTALL_ID, mInstallId);
		install.put(ACCESS_TOKEN, mAccessToken);
		result.put(INSTALL_KEY, install);
		
		if (mPolicy != null){
			// Policy entries go in at the top level rather than nested, which is why updateFrom()
			// passes the full map to Policy.
			result.putAll(mPolicy.encode());
		}
		
		return result;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		@SuppressWarnings("unchecked")
		Map<String,Object> install =  (Map<String, Object>) data.get(INSTALL_KEY);
		mInstallId = readInt(install);
		mAccessToken = (String) install.get(ACCESS_TOKEN);
		// When "policy" is absent, mPolicy keeps its previous value, which is null for a fresh
		// instance.
		if (data.containsKey(POLICY_KEY)){
			mPolicy = new Policy();
			mPolicy.updateFrom(data);
		}
	}
	
	/**
	 * Returns 0 when install_id is missing or null. Any non-Integer value throws
	 * ClassCastException.
	 */
	protected Integer readInt(Map<String, Object> data){
		Object value = data.get(INSTALL_ID);
		if (value == null) return 0;
		return (Integer) value;
	}

	@Override
	public String toString() {
		return "InstallResponse [mInstallId=" + mInstallId + ", mAccessToken=" + mAccessToken + ", mPolicy=" + mPolicy + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
		result = prime * result + mInstallId;
		result = prime * result + ((mPolicy == null) ? 0 : mPolicy.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InstallResponse other = (InstallResponse) obj;
		if (mAccessToken == null) {
			if (other.mAccessToken != null)
				return false;
		} else if (!mAccessToken.equals(other.mAccessToken))
			return false;
		if (mInstallId != other.mInstallId)
			return false;
		if (mPolicy == null) {
			if (other.mPolicy != null)
				return false;
		} else if (!mPolicy.equals(other.mPolicy))
			return false;
		return true;
	}

	public Policy getPolicy() {
		return mPolicy;
	}

	
	
}
