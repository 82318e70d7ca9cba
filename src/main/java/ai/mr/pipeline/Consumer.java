package ai.mr.pipeline;

/**
 * A stage that takes the items of a pipeline. A pipeline calls init() once before its first
 * consume() and cleanup() once after its last; consume() may be called by several threads at once.
 */
public interface Consumer<T> {

	void init();

	void consume(T item) throws Exception;

	void cleanup();
}
