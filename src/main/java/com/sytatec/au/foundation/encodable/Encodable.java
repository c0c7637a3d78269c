/*
 * Converts an object to and from a string-keyed map: encode produces an EncodedMap, and updateFrom
 * refills the object from a decoded map.
 */
package com.sytatec.au.foundation.encodable;

import java.util.Map;

public interface Encodable {
    void updateFrom(Map<String, Object> data);

    EncodedMap<String, Object> encode();
}
