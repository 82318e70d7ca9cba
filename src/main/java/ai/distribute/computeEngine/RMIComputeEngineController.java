/*
 * Runs Commands on a fixed pool of daemon threads, one per available processor, and keeps the
 * state of each namespace in a static map of Space objects that space() creates on first use.
 * registerCommand submits the command at once and records its Future. run takes the recorded
 * Futures and waits on them in the order they were submitted, so a command registered after run
 * has begun is waited on only by a later run. Agent threads write results and errors into the
 * Space, and commands reach its shared maps through space().
 */
package ai.distribute.computeEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import ai.distribute.AiGlobalDist;
import ai.distribute.DistributedConcurrentHashMap;
import ai.utils.AiGlobal;

/**
 * The compute controller. Its agents run in this process, one per processor: a registered command is
 * handed to the next free agent at once. Namespaces, with their results, errors and shared maps, are
 * kept once for the process, so every controller instance sees the same ones. The namespaces and maps
 * named by AiGlobal.bindAgent are registered when the class loads.
 */
public class RMIComputeEngineController implements ComputeEngineController {

	/**
	 * running is a plain ArrayList, so every access to it synchronizes on the list itself; it
	 * holds the Futures that no run has taken yet.
	 */
	static class Space {
		final ConcurrentMap<String, DistributedConcurrentHashMap<Object, Object>> maps = new ConcurrentHashMap<>();
		final ConcurrentMap<String, Object> results = new ConcurrentHashMap<>();
		final Collection<Throwable> errors = new ConcurrentLinkedQueue<>();
		final List<Future<?>> running = new ArrayList<>();

		DistributedConcurrentHashMap<Object, Object> map(String name) {
			return maps.computeIfAbsent(name, n -> new DistributedConcurrentHashMap<>());
		}
	}

	private static final ConcurrentMap<String, Space> spaces = new ConcurrentHashMap<>();

	/**
	 * Daemon threads let the process exit while commands are still queued or running.
	 */
	private static final ExecutorService agents = Executors.newFixedThreadPool(
			Runtime.getRuntime().availableProcessors(), r -> {
				Thread agent = new Thread(r, "compute-agent");
				agent.setDaemon(true);
				return agent;
			});

	static {
		// bindAgent fills the AiGlobalDist slots; a slot with a null namespace is skipped, and a
		// null map name inside a slot is ignored.
		AiGlobal.bindAgent();
		for (int i = 0; i < AiGlobalDist.AGENT_NAMESPACES.length; i++) {
			if (AiGlobalDist.AGENT_NAMESPACES[i] == null)
				continue;
			for (String map : AiGlobalDist.AGENT_MAPS[i])
				if (map != null)
					space(AiGlobalDist.AGENT_NAMESPACES[i]).map(map);
		}
	}

	static Space space(String namespace) {
		return spaces.computeIfAbsent(namespace, n -> new Space());
	}

	@Override
	public boolean containsNamespace(String namespace) {
		return spaces.containsKey(namespace);
	}

	@Override
	public void registerNamespace(String namespace) {
		space(namespace);
	}

	@Override
	public void registerCommand(String namespace, String key, Command command) {
		command.namespace = namespace;
		Space space = space(namespace);
		// Every Throwable is caught inside the task and added to errors, and a null result is
		// never stored. So getCommandResult returns null both for a command that has not finished
		// and for one that returned null.
		Future<?> future = agents.submit(() -> {
			try {
				Object result = command.execute();
				if (result != null)
					space.results.put(key, result);
			} catch (Throwable e) {
				space.errors.add(e);
			}
		});
		synchronized (space.running) {
			space.running.add(future);
		}
	}

	@Override
	public void run(String namespace) {
		run(namespace, 0, null);
	}

	@Override
	public void run(String namespace, int window, ComputeEngineCallback callback) {
		Space space = space(namespace);
		List<Future<?>> commands;
		synchronized (space.running) {
			commands = new ArrayList<>(space.running);
			space.running.clear();
		}
		int finished = 0;
		for (Future<?> command : commands) {
			try {
				// The list was copied and cleared under the lock, so waiting here does not block
				// registerCommand.
				command.get();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// The Futures not yet waited on have already been removed from running, so no
				// later run waits on them.
				return;
			} catch (ExecutionException e) {
				space.errors.add(e.getCause());
			}
			finished++;
			// With window 10 and 25 commands, the callback fires at 10 and 20 but not at 25.
			if (callback != null && window > 0 && finished % window == 0
					&& !callback.callback(this, space.results, window, finished)) {
				// cancel(false) stops commands that have not started but lets running ones finish
				// and still write results.
				commands.forEach(c -> c.cancel(false));
				return;
			}
		}
	}

	@Override
	public Collection<Throwable> getErrors(String namespace) {
		return new ArrayList<>(space(namespace).errors);
	}

	@Override
	public void clearAll(String namespace) {
		Space space = space(namespace);
		synchronized (space.running) {
			// Maps are cleared too, so the maps registered at class load come back empty on their
			// next use.
			space.running.forEach(c -> c.cancel(false));
			space.running.clear();
		}
		space.results.clear();
		space.errors.clear();
		space.maps.clear();
	}

	@Override
	public ConcurrentMap<String, Object> getExecutionResults(String namespace) {
		// Returns the live map, not a copy, unlike getErrors.
		return space(namespace).results;
	}

	@Override
	public DistributedConcurrentHashMap<Object, Object> getLocalMap(String namespace, String mapName) {
		return space(namespace).map(mapName);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <K, V> DistributedConcurrentHashMap<K, V> getLocalMap(String namespace, String mapName, Class<K> keyClass,
			Class<V> valueClass) {
		return (DistributedConcurrentHashMap<K, V>) (DistributedConcurrentHashMap<?, ?>) getLocalMap(namespace, mapName);
	}

	@Override
	public Object getCommandResult(String namespace, String key) {
		return space(namespace).results.get(key);
	}
}
