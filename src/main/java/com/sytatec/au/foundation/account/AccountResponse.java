/*
 * Holds an account lookup result: a numeric account id, an email, an access token and a map of
 * projects keyed by project id. encode() builds a nested map with the id and email under
 * "account", the token under "session", and the projects under "projects". updateFrom() reads that
 * same shape back and builds each Project through Project.updateFrom. The package-local
 * constructor creates the project map, so addProject() only works on instances built that way or
 * already filled by updateFrom().
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AccountResponse implements Encodable {

	private static final String PROJECTS_KEY = "projects";
	private static final String ACCOUNT_ID_KEY = "account_id";
	private static final String SESSION_KEY = "session";
	private static final String ACCESS_TOKEN_KEY = "access_token";
	private static final String ACCOUNT_KEY = "account";
	private static final String EMAIL_KEY = "email";
	
	/**
	 * Stays 0 until it is set by the constructor or by updateFrom().
	 */
	private long mAccountId;
	private String mEmail;
	private String mAccessToken;
	private Map<String,Project> mProjects;

	/**
	 * Leaves mProjects null, so updateFrom() must run before addProject() or getProjects() is
	 * called; both would otherwise throw NullPointerException.
	 */
	public AccountResponse(){
	}
	
	/* package local */ AccountResponse(long accountId, String email, String accessToken) {
		mAccountId = accountId;
		mEmail = email;
		mAccessToken = accessToken;
		mProjects = new HashMap<String,Project>();
	}

	/* package local */ void addProject(String projectId, Project project) {
		// A duplicate project id replaces the earlier Project.
		mProjects.put(projectId, project);
	}

	@Override
	public EncodedMap<String, Object> encode() {
		EncodedMap<String,Object> result = new EncodedMap<String,Object>();
		
		EncodedMap<String,Object> account = new EncodedMap<String, Object>();
		account.put(ACCOUNT_ID_KEY, mAccountId);
		account.put(EMAIL_KEY, mEmail);
		
		result.put(ACCOUNT_KEY, account);

		EncodedMap<String,Object> session = new EncodedMap<String, Object>();
		result.put(SESSION_KEY, session);
		session.put(ACCESS_TOKEN_KEY, mAccessToken);

		// The map is placed as is, so its values are Project objects rather than their encoded
		// maps.
		result.put(PROJECTS_KEY, mProjects);

		return result;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		
		@SuppressWarnings("unchecked")
		Map<String,Object> account = (Map<String,Object>) data.get(ACCOUNT_KEY);
		// Jackson gives Integer or Long depending on the size, so the id is read as a Number.
		mAccountId = EncodingUtils.readLong(account, ACCOUNT_ID_KEY);
		mEmail = (String) account.get(EMAIL_KEY);
		
		@SuppressWarnings("unchecked")
		Map<String,Object> session = (Map<String,Object>) data.get(SESSION_KEY);
		mAccessToken = (String) session.get(ACCESS_TOKEN_KEY);
		
		// Replaced, not cleared, so projects from any earlier state are dropped, including the map
		// a caller saw through getProjects().
		mProjects = new HashMap<String,Project>();

		@SuppressWarnings("unchecked")
		Map<String,Map> projects = (Map<String,Map>) data.get(PROJECTS_KEY);
		for (String key : projects.keySet()){
			Project proj = new Project();
			proj.updateFrom(projects.get(key));
			System.out.println(proj);
			mProjects.put(key, proj);
		}
		
	}

	public long getAccountId() {
		return mAccountId;
	}

	public String getEmail() {
		return mEmail;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public Map<String, Project> getProjects() {
		// A read-only view: callers can't modify it, but it still shows later addProject() calls
		// on this same map.
		return Collections.unmodifiableMap(mProjects);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAccessToken == null) ? 0 : mAccessToken.hashCode());
		// Folds the 64-bit id into an int by XORing its high and low halves.
		result = prime * result + (int) (mAccountId ^ (mAccountId >>> 32));
		result = prime * result + ((mEmail == null) ? 0 : mEmail.hashCode());
		result = prime * result + ((mProjects == null) ? 0 : mProjects.hashCode());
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
		AccountResponse other = (AccountResponse) obj;
		if (mAccessToken == null) {
			if (other.mAccessToken != null)
				return false;
		} else if (!mAccessToken.equals(other.mAccessToken))
			return false;
		if (mAccountId != other.mAccountId)
			return false;
		if (mEmail == null) {
			if (other.mEmail != null)
				return false;
		} else if (!mEmail.equals(other.mEmail))
			return false;
		if (mProjects == null) {
			if (other.mProjects != null)
				return false;
		} else if (!mProjects.equals(other.mProjects))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "AccountResponse [mAccountId=" + mAccountId + ", mEmail=" + mEmail + ", mAccessToken=" + mAccessToken + ", mProjects=" + mProjects + "]";
	}

	
}
