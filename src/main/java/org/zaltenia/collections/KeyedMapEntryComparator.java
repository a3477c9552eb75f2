package org.zaltenia.collections;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders maps by their values under key, a missing value first, ties by the maps' text; reversed
 * when direction is true.
 */
public class KeyedMapEntryComparator implements Comparator<Map> {
	protected final String key;
	protected final boolean direction;
	public KeyedMapEntryComparator(String key, boolean direction) {
		this.key = key;
		this.direction = direction;
	}
	public int compare(Map o1, Map o2) {
		Comparable v1 = (Comparable) o1.get(key);
		Comparable v2 = (Comparable) o2.get(key);
		int r = v1 == null ? (v2 == null ? 0 : -1) : (v2 == null ? 1 : v1.compareTo(v2));
		if (r == 0) {
			r = String.valueOf(o1).compareTo(String.valueOf(o2));
		}
		return direction ? -r : r;
	}
	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) {
			return false;
		}
		KeyedMapEntryComparator other = (KeyedMapEntryComparator) o;
		return key.equals(other.key) && direction == other.direction;
	}
	@Override
	public int hashCode() {
		return getClass().hashCode() ^ key.hashCode() ^ (direction ? 1 : 0);
	}
}
