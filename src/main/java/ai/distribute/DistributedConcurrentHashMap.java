package ai.distribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map that the compute controller shares by name within a namespace with every command of that
 * namespace; the agents run in the controller's process here, so they all see the one instance.
 */
public class DistributedConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	/** Copies every entry of source into this map, replacing the values of keys already present. */
	@SuppressWarnings("unchecked")
	public void copy(Map<?, ?> source) {
		putAll((Map<? extends K, ? extends V>) source);
	}
}
