package ai.distribute.computeEngine;

import java.io.Serializable;

import ai.distribute.DistributedConcurrentHashMap;

/**
 * A unit of work that the controller hands to an agent. execute() runs on the agent; its value becomes
 * the command's result under the key it was registered with. The command reads and writes the shared
 * maps of the namespace it was registered in.
 */
public abstract class Command implements Serializable {
	private static final long serialVersionUID = 1L;

	String namespace;

	protected abstract Object execute();

	protected DistributedConcurrentHashMap<Object, Object> getLocalMap(String mapName) {
		return RMIComputeEngineController.space(namespace).map(mapName);
	}

	@SuppressWarnings("unchecked")
	protected <K, V> DistributedConcurrentHashMap<K, V> getLocalMap(String mapName, Class<K> keyClass,
			Class<V> valueClass) {
		return (DistributedConcurrentHashMap<K, V>) (DistributedConcurrentHashMap<?, ?>) getLocalMap(mapName);
	}
}
