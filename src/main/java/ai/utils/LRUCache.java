package ai.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LRUCache
 * <p>
 * Holds at most capacity entries; putting one more drops the least recently used. get and put
 * are synchronized, since a service shares one cache among its request threads.
 * </p>
 */
public class LRUCache<K, V> {

	private final Map<K, V> map;

	public LRUCache(final int capacity) {
		this.map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	/** The value for key, or null; a hit makes the entry the most recently used. */
	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}
}
