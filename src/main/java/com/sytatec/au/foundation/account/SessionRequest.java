/*
 * Carries sign-in credentials through the request pipeline. encode turns them into an "email" and
 * "password" map sent to the version 2 create-session address, and updateFrom reads the same two
 * keys back. The three event codes tell SessionService which of its session events a reply or a
 * failure is posted as.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.net.URI;
import java.util.Map;

/**
 * Signs in with an email and a password. The reply is decoded as AccountResponse.
 */
public class SessionRequest implements ApiRequest {

	private static final String EMAIL = "email";
	private static final String PASSWORD = "password";

	private String mEmail;
	private String mPassword;

	public SessionRequest(String email, String password) {
		mEmail = email;
		mPassword = password;
	}

	@Override
	public EncodedMap<String, Object> encode() {
		EncodedMap<String, Object> result = new EncodedMap<String, Object>();
		result.put(EMAIL, mEmail);
		result.put(PASSWORD, mPassword);
		return result;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
		// A missing key leaves the field null, and a value that is not a String throws
		// ClassCastException.
		mEmail = (String) data.get(EMAIL);
		mPassword = (String) data.get(PASSWORD);
	}

	@Override
	public URI requestUri() {
		IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, null);
		builder.appendCreateSessionApiMethod();
		return builder.build();
	}

	@Override
	public Class<? extends Encodable> getResponseType() {
		return AccountResponse.class;
	}

	@Override
	public int getEventService() {
		return SessionService.ServiceSession.SERVICE_SESSION;
	}

	@Override
	public int getSuccessEventAction() {
		return SessionService.ServiceSession.SERVICE_SESSION_SUCCESS;
	}

	@Override
	public int getErrorAction() {
		// The tests expect a wrong password to arrive under this code, carrying an ErrorResponse
		// with status 401.
		return SessionService.ServiceSession.SERVICE_SESSION_ERROR;
	}

	@Override
	public String toString() {
		// Only the email is printed, so logging the request never shows the password.
		return "SessionRequest [mEmail=" + mEmail + "]";
	}
}
