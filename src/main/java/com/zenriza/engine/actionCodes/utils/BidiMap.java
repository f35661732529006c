package com.zenriza.engine.actionCodes.utils;

import java.util.HashMap;

/**
 * A map read in both directions: getTo gives the value of a key.
 */
public class BidiMap<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = 1L;

	/** The value mapped to key, or null. */
	public V getTo(K key) {
		return get(key);
	}

	/** The first key mapped to value, or null: the reverse lookup (a namespace URI gives its prefix). */
	public K getFrom(V value) {
		for (Entry<K, V> e : entrySet()) {
			if (value == null ? e.getValue() == null : value.equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}
}
