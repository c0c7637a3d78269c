/*
 * Bundles a failed request's HTTP status and message into one immutable value, posted as the
 * payload of error events.
 */
package com.sytatec.au.foundation.network;

/**
 * The payload of an error event: the HTTP status code and the message of a failed request.
 */
public class ErrorResponse {

	/**
	 * In the tests this is 401 for a rejected token or password, and 204 for a static feed reply
	 * without a body.
	 */
	private final int mStatusCode;
	private final String mMessage;

	public ErrorResponse(int statusCode, String message) {
		mStatusCode = statusCode;
		mMessage = message;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getMessage() {
		return mMessage;
	}

	@Override
	public String toString() {
		return "ErrorResponse [mStatusCode=" + mStatusCode + ", mMessage=" + mMessage + "]";
	}
}
