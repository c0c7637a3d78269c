/*
 * Static helper that URL-decodes a string using the platform default charset.
 */
package com.sytatec.au.sdk.prefetch.scraper;

import java.net.URLDecoder;

public class IncomingMediaVideoScraper {

	public static final String TAG = IncomingMediaVideoScraper.class.getName();

	public static String decodeUrl(String url) {
		return URLDecoder.decode(url);
	}

}
