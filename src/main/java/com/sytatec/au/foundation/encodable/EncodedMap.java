package com.sytatec.au.foundation.encodable;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.HashMap;
import java.util.Map;

/**
 * A subclass of {@link HashMap<String,Object>} where the values represent the corresponding JSON types.
 * <p/>
 * The kind of allowed values is limited to:
 * <li>java.lang.String
 * <li>java.lang.Integer, java.lang.Long, java.lang.Double
 * <li>java.lang.Boolean
 * <li>com.sytatec.au.foundation.encodable.Encodable
 * <li>java.util.List<X> where X in {java.lang.String, java.lang.Number}
 * <li>java.util.Map<String,X> where X in {java.lang.String, java.lang.Number, com.sytatec.au.foundation.encodable.Encodable}
 *
 * @param <K>
 * @param <V>
 */
@JsonSerialize(using = EncodedMapJsonSerializer.class)
public class EncodedMap<K, V> extends HashMap<String, Object> {

	private static final long serialVersionUID = 2492002215115897273L;

	/**
	 * K and V do not constrain the map: it always maps String to Object.
	 */
	public EncodedMap() {
		super();
	}

	public EncodedMap(int capacity, float loadFactor) {
		super(capacity, loadFactor);
	}

	public EncodedMap(int capacity) {
		super(capacity);
	}

	/**
	 * Copies the entries without checking them. Allowed value kinds are only enforced when
	 * EncodedMapJsonSerializer writes them.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public EncodedMap(Map<? extends String, ? extends Object> map) {
		super(map);
	}
}
