package ai.distribute.computeEngine;

import java.util.Collection;
import java.util.concurrent.ConcurrentMap;

import ai.distribute.DistributedConcurrentHashMap;

/**
 * Hands Commands to compute agents by namespace and keeps, per namespace, the commands' results and
 * errors and the shared maps the commands work on.
 */
public interface ComputeEngineController {

	boolean containsNamespace(String namespace);

	void registerNamespace(String namespace);

	/** Queues the command for the agents under key; its result is stored under the same key. */
	void registerCommand(String namespace, String key, Command command);

	/** Waits until every command registered in the namespace has finished. */
	void run(String namespace);

	/** As run(namespace), calling back each time window more commands have finished. */
	void run(String namespace, int window, ComputeEngineCallback callback);

	Collection<Throwable> getErrors(String namespace);

	/** Forgets the namespace's results, errors and shared maps. */
	void clearAll(String namespace);

	ConcurrentMap<String, Object> getExecutionResults(String namespace);

	DistributedConcurrentHashMap<Object, Object> getLocalMap(String namespace, String mapName);

	<K, V> DistributedConcurrentHashMap<K, V> getLocalMap(String namespace, String mapName, Class<K> keyClass,
			Class<V> valueClass);

	/** The result of the command registered under key, or null while it has not finished. */
	Object getCommandResult(String namespace, String key);
}
