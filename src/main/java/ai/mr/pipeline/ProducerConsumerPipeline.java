package ai.mr.pipeline;

/**
 * Producers whose items go to every connected consumer. Stages are connected before start().
 */
public interface ProducerConsumerPipeline<T> {

	void connect(Producer<T> producer);

	void connect(Consumer<T> consumer);

	/**
	 * The handler of the exceptions the producers throw; without one they are printed.
	 */
	void registerProducerErrorHandler(ProducerErrorHandler handler);

	/**
	 * Starts the pipeline; only the first call does anything.
	 */
	void start();

	/**
	 * Stops the producers, lets the consumers take the items already produced, and returns when
	 * every thread of the pipeline has ended.
	 */
	void stop() throws InterruptedException;
}
