/*
 * Immutable wrapper for a string that the map serializer writes verbatim as a raw JSON value.
 */
package com.sytatec.au.foundation.encodable;

public class RawString {
    private final String mString;

    public RawString(String string) {
        mString = string;
    }

    public String getString() {
        return mString;
    }
}
