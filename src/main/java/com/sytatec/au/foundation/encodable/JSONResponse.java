/*
 * Encodable that carries no data: encode returns null, updateFrom ignores its map, and the private
 * constructor blocks creation from outside.
 */
package com.sytatec.au.foundation.encodable;

import java.util.Map;

public final class JSONResponse implements Encodable {

	private JSONResponse() {
	}

	@Override
	public EncodedMap<String, Object> encode() {
		return null;
	}

	@Override
	public void updateFrom(Map<String, Object> data) {
	}
}
