/*
 * Checked exception declared by the scrape methods; it carries an error code and a redirection
 * flag, which default to zero and false.
 */
package com.sytatec.au.sdk.prefetch.scraper;

public class RedirectionDetectedException extends Exception {

	private static final long serialVersionUID = -8726150055186384709L;

	public RedirectionDetectedException() {

	}

	public RedirectionDetectedException(int errorcode, boolean redirect) {
		this.errorcode = errorcode;
		this.isRedirection = redirect;
	}

	public int errorcode = 0;

	public boolean isRedirection = false;


}
