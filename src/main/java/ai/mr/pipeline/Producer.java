package ai.mr.pipeline;

import java.util.Collection;

/**
 * A stage that makes items for a pipeline. A pipeline calls init() once before its first produce()
 * and cleanup() once after its last; produce() may be called by several threads at once.
 */
public interface Producer<T> {

	void init();

	/**
	 * The next items; an empty collection or null when there are none this time.
	 */
	Collection<T> produce() throws Exception;

	void cleanup();
}
