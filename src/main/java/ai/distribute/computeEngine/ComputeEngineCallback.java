package ai.distribute.computeEngine;

import java.util.concurrent.ConcurrentMap;

/**
 * Called by ComputeEngineController.run(namespace, window, callback) each time window more commands
 * have finished; total is the number finished so far. Returning false stops the run.
 */
public interface ComputeEngineCallback {

	boolean callback(ComputeEngineController controller, ConcurrentMap<String, Object> results, int window,
			int total);
}
