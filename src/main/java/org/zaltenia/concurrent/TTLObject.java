package org.zaltenia.concurrent;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds an object that load() builds, and builds it again once its class's TTL has passed.
 */
public abstract class TTLObject<T> {
	private static final Map<Class, Long> TTLS = new ConcurrentHashMap<Class, Long>();
	private T object;
	private long loaded;
	private boolean valid;
	public static void setDefaultTTLForClass(Class c, long ttl) {
		TTLS.put(c, Long.valueOf(ttl));
	}
	protected abstract T load(T previous) throws IOException;
	public synchronized T getObject() throws IOException {
		Long ttl = TTLS.get(getClass());
		if (!valid || System.currentTimeMillis() - loaded >= (ttl == null ? 0 : ttl.longValue())) {
			object = load(object);
			loaded = System.currentTimeMillis();
			valid = true;
		}
		return object;
	}
	/** Makes the next getObject() load again. */
	public synchronized void refresh() {
		valid = false;
	}
}
