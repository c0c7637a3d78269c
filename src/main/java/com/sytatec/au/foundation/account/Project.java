/*
 * Represents one project entry in an account: a source id, a display name and a project key.
 * encode() and updateFrom() use the same three keys, so a Project encoded and then decoded ends up
 * with the same values. AccountResponse.updateFrom() creates each Project with the no-arg
 * constructor and then fills it through updateFrom().
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;

import java.util.Map;

public class Project implements Encodable {

	private static final String MANUAL_SOURCE_ID_KEY = "manual_source_id";
	private static final String PROJECT_KEY_KEY = "project_key";
	private static final String NAME_KEY = "name";

	/**
	 * Stays 0 until the constructor or updateFrom() sets it.
	 */
	private long mSourceId;
	private String mName;
	private String mProjectKey;

	/* package local */ Project(long sourceId, String name, String projectKey) {
		mSourceId = sourceId;
		mName = name;
		mProjectKey = projectKey;
	}

	/**
	 * Leaves all fields unset; updateFrom() is expected to fill them.
	 */
	public Project() {

	}

	@Override
	public EncodedMap<String, Object> encode() {
		EncodedMap<String,Object> result = new EncodedMap<String, Object>();
		result.put(NAME_KEY, mName);
		result.put(PROJECT_KEY_KEY, mProjectKey);
		result.put(MANUAL_SOURCE_ID_KEY, mSourceId);
		return result;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		// Missing name or project_key entries leave the fields null; a non-String value throws
		// ClassCastException.
		mName = (String) data.get(NAME_KEY);
		mProjectKey = (String) data.get(PROJECT_KEY_KEY);
		// Read through EncodingUtils rather than a direct cast, like the account id in
		// AccountResponse.
		mSourceId = EncodingUtils.readLong(data, MANUAL_SOURCE_ID_KEY);
	}

	public long getSourceId() {
		return mSourceId;
	}

	public String getName() {
		return mName;
	}

	public String getProjectKey() {
		return mProjectKey;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result + ((mProjectKey == null) ? 0 : mProjectKey.hashCode());
		// Folds the 64-bit source id into an int by XORing its high and low halves, as
		// AccountResponse does for its account id.
		result = prime * result + (int) (mSourceId ^ (mSourceId >>> 32));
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
		Project other = (Project) obj;
		if (mName == null) {
			if (other.mName != null)
				return false;
		} else if (!mName.equals(other.mName))
			return false;
		if (mProjectKey == null) {
			if (other.mProjectKey != null)
				return false;
		} else if (!mProjectKey.equals(other.mProjectKey))
			return false;
		// All three fields must match, the same fields that hashCode() uses.
		if (mSourceId != other.mSourceId) return false;
		return true;
	}

	@Override
	public String toString() {
		return "Project [mSourceId=" + mSourceId + ", mName=" + mName + ", mProjectKey=" + mProjectKey + "]";
	}

	
	
}
